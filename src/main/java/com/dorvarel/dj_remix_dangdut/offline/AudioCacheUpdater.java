/*
 * IntentService that records one finished download. It takes the map for AUDIO_CACHE_FILENAME from
 * AudioCacheService, else reads it with AudioCacheLoader.read, else starts a new one. It then
 * marks KEY downloaded at PATH with status DOWNLOADED and writes the whole map with
 * AudioCacheSaver.write. A map read from disk here is not registered, so that change reaches other
 * components only through the file. The result broadcast echoes the file name, key and path, plus
 * AUTOPLAY and, when given, the AUTOPLAY_INTENT PendingIntent.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.dj_remix_dangdut.offline.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file; broadcasts SAVED with AUTOPLAY and
 * AUTOPLAY_INTENT, ERROR, or CANCELLED when the service is stopped first.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * onDestroy sets this on the main thread and onHandleIntent reads it on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * It is started as a foreground service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs in the foreground like AudioCacheSaver, under its own notification id.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").
                        setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY");
        String filePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PATH");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, cacheFileName);
                }
                catch (FileNotFoundException err) {
                    // A missing cache file is not an error: the first download starts a map with
                    // the default capacity and no delete callback.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
                }
            }
            // The flag, the path and the status are set in that order; for a registered map,
            // setStatus notifies its statusListener before the file is saved.
            cache.setDownloaded(key, true);
            cache.setFilePath(key, filePath);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            // The in-memory map is already updated when the stop is seen, so CANCELLED means only
            // that the file was not written.
            if (stopped) {
                result = "CANCELLED";
            }
            else {
                AudioCacheSaver.write(this, cacheFileName, cache);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException err) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY", key);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PATH", filePath);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false));
        // This extra is copied only when present, so otherwise a receiver reads null for it.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
