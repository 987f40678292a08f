/*
 * Write side of the download cache, with entries addressed by key; setItemProgressStatus combines
 * the progress and status updates in one call. AudioCacheMap calls StatusListener only when an
 * entry's status actually changes.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import com.dorvarel.dj_remix_dangdut.offline.CacheItem.CacheStatus;

/**
 * Sets the flag, status and progress of cache entries; AudioCacheService implements it.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String file, CacheStatus status);
    }

    void setItemFlag(String key, boolean downloaded);

    void setItemStatus(String key, CacheStatus status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheStatus status);
}
