/*
 * A mutable holder with public fields and empty, non-null defaults. empty() returns a new instance
 * on each call, so one caller's changes never reach another.
 */
package com.dorvarel.dj_remix_dangdut.offline;

/**
 * One entry of the download cache: whether the track is downloaded, where its file is, its cache
 * or playback status and its progress (the play position).
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Independent of status; nothing here keeps the two in step.
     */
    public boolean cached;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
