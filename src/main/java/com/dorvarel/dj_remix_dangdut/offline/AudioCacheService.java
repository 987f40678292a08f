/*
 * Keeps one in-memory AudioCacheMap as the current cache, tied to a cache file name, and drives
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through
 * intents. Their results come back as local broadcasts to four inner receivers, which onCreate
 * registers. Those receivers update the map, send AudioCache.broadcast.* intents to the app, and
 * move the shared bookkeeping along: pendingDownloads and activeDownloads for downloads,
 * loadingFileName, savingFileName and pendingFileName for file work, and lastChangeTime and
 * lastSaveTime for dirtiness. A download starts in enqueueDownload, goes through the downloader's
 * DOWNLOADING, PROGRESS and terminal broadcasts, and when the last active download ends the
 * service saves if needed and leaves the foreground. A static registry maps cache file names to
 * maps so that the saver and loader can reach the map by name.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.dj_remix_dangdut.offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheController for bound clients, forwarding item setters to whichever
 * map is current at the time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Capacity passed to every AudioCacheMap this service constructs: the field initializer,
     * onCreate and selectCache.
     */
    static int defaultCacheCapacity() {
        return 1024;
    }

    /**
     * Static, so entries live for the whole process rather than one service instance, and survive
     * onDestroy. It stays null until the first registration with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        // A null or empty name makes the whole call a no-op, so nothing is ever stored under an
        // empty key.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                // Passing a null map acts as an unregister for that name.
                if (cache != null) {
                    cacheRegistry.put(cacheFileName, cache);
                }
                else {
                    cacheRegistry.remove(cacheFileName);
                }
            }
        }
    }

    public static AudioCacheMap findCache(String cacheFileName) {
        AudioCacheMap foundCache = null;

        // Returns null for an empty name, before any registration, or for an unknown name;
        // selectCache and mergeCache treat null as "no map yet".
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null) {
            foundCache = cacheRegistry.get(cacheFileName);
        }

        return foundCache;
    }

    // Remembers that a cache file is missing so it is not requested for merging again.
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // Stored in the private preference file "AudioCacheService" under "notfound_" plus the
            // name, for example "notfound_extra.cache". mergeAndDeleteCache reads the same key
            // back.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the flag is visible to the next mergeAndDeleteCache right
                    // away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts that service for
     * downloads tagged with a cache file other than the current one. All three outcomes can
     * release a pending download slot, and only SAVED tells listeners that the file arrived.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String destFilePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PATH");
                    // The autoplay PendingIntent is fired before any bookkeeping. If its creator
                    // has cancelled it, the exception is swallowed and processing continues.
                    boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException err) {
                            }
                        }
                    }
                    // Only keys still in pendingDownloads lower activeDownloads, so an updater
                    // result for a key this service never counted leaves the counter alone.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty, so isDownloadPending
                                // short-circuits on null and trackPendingDownload recreates it
                                // lazily.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, destFilePath);
                        // Clamped at zero. When the last slot closes, unsaved changes are written
                        // and stopForeground(true) removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Even an untracked key is reported as DOWNLOADED, so listeners hear about
                        // files finished on behalf of another cache file.
                        broadcastDownloaded(key, destFilePath);
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases the slot. No AudioCache broadcast is
                // sent, so listeners are not told.
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same slot release as CANCELLED. An updater error produces no error broadcast.
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. enqueueDownload and cancelDownload tag each request
     * with the cache file that was current at the time, and an event counts as current when that
     * tag equals currentFileName. Events for other files still update the current map when it
     * holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events are handled only through
            // cache.contains(key).
            boolean currentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
                // DOWNLOADING sets the status, records the key as pending and rebroadcasts. The
                // key is usually tracked already from enqueueDownload, and adding it to the set
                // again has no effect.
                if (key != null && key.length() > 0 && (currentFile || cache.contains(key))) {
                    String filePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH");
                    cache.setStatus(key, CacheStatus.DOWNLOADING);
                    trackPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }
            // A plain if rather than else-if. The action strings all differ, so at most one of the
            // two chains matches any broadcast.
            if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String destFilePath = null;
                    boolean trackedDownload = false;
                    // Updates the current map's flag and status only when the event belongs to it.
                    // destFilePath is then set again in the block below for other files.
                    if (currentFile || cache.contains(key)) {
                        destFilePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException err) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads. Doing the
                        // removal first would make isDownloadPending false and the slot would
                        // never be released.
                        trackedDownload = currentFile || isDownloadPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, destFilePath);
                        // The counter drops only for a download this service counted or one tagged
                        // with the current file, and it is clamped at zero in either case.
                        if (trackedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is also handed to AudioCacheUpdater,
                    // even if the block above already updated the current map because the key was
                    // present.
                    if (!currentFile) {
                        // The download belongs to another cache file, so that file is updated separately.
                        destFilePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH");
                        // The updater is started only when the file name, key and destination path
                        // are all non-empty. Otherwise that file is not updated.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                destFilePath != null && destFilePath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, such as AUTOPLAY
                                // and AUTOPLAY_INTENT, into the updater intent.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // Set after the copy, so these values replace any same-named extras.
                            // The updater gets KEY and PATH rather than FROM_URI and TO_PATH.
                            updaterIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.KEY", key);
                            updaterIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PATH", destFilePath);
                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService before that, so on newer systems AudioCacheUpdater
                            // must promote itself to the foreground.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the notification. The map and the app broadcasts are
                // left untouched.
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cache.contains(key))) {
                    // Both counts default to 0. setProgress(0, 0, false) is the documented way to
                    // show no progress bar, so a missing TOTAL_BYTES hides it.
                    long receivedBytes = intent.getLongExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH");
                    String fileName = "";

                    // Show only the last path segment in the notification.
                    if (filePath != null) {
                        fileName = filePath;
                        // Example: "/sdcard/Music/track.mp3" gives "track.mp3". The backslash
                        // lookup runs only when there is no forward slash, and a name without any
                        // separator is shown whole.
                        int lastSlash = fileName.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = fileName.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileName = fileName.substring(lastSlash + 1);
                        }

                    }
                    // The builder is shared and mutated, so this content text stays in later
                    // builds until enqueueDownload resets it to an empty string.
                    Notification notification = getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int)totalBytes, (int)receivedBytes, false).build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cache.contains(key))) {
                    // The status is set for any matching key, but the slot is released only below.
                    cache.setStatus(key, CacheStatus.CANCELLED);
                    // For events tagged with the current file, the slot is released even if the
                    // key was never tracked. The clamp keeps activeDownloads from going negative.
                    if (currentFile || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries that message and the key.
                    // Without one, broadcastError sends ERROR with no ERROR_MESSAGE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // As in broadcastErrorMessage: the message in ERROR_MESSAGE, the key in FILE.
                        errorIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILE", key);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Releases the slot under the same rule as CANCELLED.
                    if (currentFile || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of loads: ordinary loads started by
     * startLoader, which set loadingFileName, and merge-and-delete loads started by
     * mergeAndDeleteCache, which carry MERGE_AND_DELETE and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // LOADED is broadcast only if mergeCache found the loaded map in the
                        // registry. lastChangeTime is stamped so the merged result counts as
                        // unsaved.
                        if (mergeCache(cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFileName)) {
                        selectCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // Cleared last, so startLoader will accept the same name again once this
                        // load has been handled.
                        loadingFileName = "";
                    }
                    else if (cacheFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                // Ignored unless it matches the file currently loading, so stale cancellations do
                // not clear a newer load.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge load is remembered, so mergeAndDeleteCache does not
                // ask for it again. loadingFileName is not involved for merge loads.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped without a broadcast. Only the ordinary load in
                // progress reports an error.
                if (!mergeAndDelete && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the file being saved clears savingFileName
     * and then starts any load that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next status
                    // change. Example: a change at 1000 ms and a save at 1500 ms give 1000 > 1500,
                    // which is false.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader clears pendingFileName itself when the names match. The next
                        // line clears it in every case.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Each call takes one slot in activeDownloads, and only the terminal broadcasts give slots
        // back. startForeground with the same id updates the notification that is already showing.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaver(String cacheFileName, AudioCacheMap cache) {
        // A second save of the name already being saved is skipped. Null or empty names and a null
        // map are also ignored.
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                cache != null && !cacheFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered before the saver starts, so the saver can look it up by the
            // FILENAME extra through findCache.
            registerCache(cacheFileName, cache);

            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);
            // Set before starting the saver, so AudioCacheSaverReceiver can match the result to
            // this save.
            savingFileName = cacheFileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String cacheFileName) {
        // Skips a load of the file that is already loading. Unlike the saver, the loader is
        // started with plain startService.
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                !cacheFileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);
            // Set before startService, so LOADED, CANCELLED and ERROR results can be matched to
            // this load.
            loadingFileName = cacheFileName;

            startService(intent);

            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the current map to the one registered under cacheFileName. If none is registered, a
     * fresh map is made current, registered, and filled by a loader in the background. With
     * mergeCurrent set, the old map's entries are merged into the next one; the same instance is
     * never merged into itself.
     */
    private void selectCache(String cacheFileName, boolean mergeCurrent) {
        AudioCacheMap nextCache = findCache(cacheFileName);
        if (nextCache == null) {
            AudioCacheMap currentCache = cache;
            // The new map is registered under the name before the loader starts, and the loader is
            // expected to fill it. AudioCacheLoaderReceiver then reselects it on LOADED.
            cache = new AudioCacheMap(defaultCacheCapacity(), cacheDeleteCallback);
            if (mergeCurrent && currentCache != null) {
                cache.merge(currentCache);
            }
            // The status listener is attached only after the merge, so the merge runs while the
            // new map has no listener.
            cache.statusListener = statusCallback;
            registerCache(cacheFileName, cache);
            startLoader(cacheFileName);
        }
        else {
            // A registered map may have been made elsewhere, so this service's delete callback and
            // status listener are attached before the map becomes current.
            nextCache.deleteCallback = cacheDeleteCallback;
            nextCache.statusListener = statusCallback;
            if (mergeCurrent && cache != null && nextCache != cache) {
                nextCache.merge(cache);
            }
            cache = nextCache;
        }
        // Updated in both branches. Later downloads are tagged with this name, and saves go to it.
        currentFileName = cacheFileName;
    }

    /**
     * Assigned in onCreate. Every broadcast method and receiver registration uses it, so none of
     * them work before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty means no file has been chosen yet. setCurrentFile merges into the first file it
     * selects in that state.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * Null until onCreate sets it to an empty string. The equals checks against it tolerate null.
     */
    private String savingFileName;
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Attached to every map this service makes current. It reports each file deletion the map
     * performs as DELETED, or as an ERROR with the formatted message when deletion failed.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public final void onFileDeleted(String key, String filePath, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, filePath);
                    }
                    else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            };
    /**
     * The initial map exists before any file is selected. onCreate replaces it only when it is
     * null or the shared EMPTY map.
     */
    private AudioCacheMap cache =
            new AudioCacheMap(defaultCacheCapacity(),
                    cacheDeleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Every status change of the current map stamps lastChangeTime, so saveIfNeeded and
     * ONLY_IF_CHANGED saves see the map as dirty. The change is then broadcast and forwarded to
     * listener.
     */
    private AudioCacheController.StatusListener statusCallback =
            new AudioCacheController.StatusListener() {
                @Override
                public final void onStatusChanged(String cacheFileName, CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(status, cacheFileName);
                    if (listener != null) {
                        listener.onStatusChanged(cacheFileName, status);
                    }
                }
            };
    /**
     * Receives the same callbacks as the STATUS_CHANGE broadcast, but only when set.
     */
    private AudioCacheController.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts foreground download slots. showForegroundNotification adds one per download handed
     * to the downloader, and each finished, cancelled or failed tracked download takes one
     * away. Reaching zero triggers a save and removes the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys handed to the downloader and not yet finished. It is null rather than empty when no key
     * is tracked.
     */
    private Set<String> pendingDownloads;
    /**
     * Both timestamps are milliseconds from System.currentTimeMillis. hasUnsavedChanges compares
     * them.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * The broadcast uses the same FROM_URI and TO_PATH extras the downloader sends.
     * LocalBroadcastManager delivers it only to receivers in this process.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports an error without a message. Receivers get no ERROR_MESSAGE extra, and the FILE extra
     * is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a failure for one key: the FILE extra carries the key and ERROR_MESSAGE carries the
     * text.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(CacheStatus status, String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as its enum name string, so receivers must compare against
        // CacheStatus names.
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.STATUS", status.name());
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILE", cacheFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void trackPendingDownload(String key) {
        // Lazily recreated after the receivers drop the set when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isDownloadPending(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void saveIfNeeded() {
        // Saves only the current file and only after a change newer than the last save. startSaver
        // ignores the call while no file has been selected.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the save counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        // The controller setters become no-ops after onDestroy has cleared cache.
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Channel "audio_cache" matches the channel onCreate creates on Android O and later.
        // Ongoing and alert-once settings keep progress updates from sounding again.
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                            setContentTitle(getString(R.string.status_downloading)).
                            setCategory(NotificationCompat.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).
                            setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
                            setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // Checked before the cache and key checks, so a key that is already pending returns true
        // without any new work.
        if (isDownloadPending(key)) {
            return true;
        }

        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, an item flagged downloaded whose file still exists is reported
        // as ALREADY_IN_CACHE and marked READY. If the file has gone, the method falls through and
        // downloads it again.
        if (!overwrite && cache.isDownloaded(key)) {
            String filePath = cache.getFilePath(key);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(key, CacheStatus.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }

        // Nothing is queued when NetworkChecker reports no network, and the method returns false.
        if (NetworkChecker.isAvailable()) {
            // The foreground slot is taken before the downloader starts, and a terminal broadcast
            // from the downloader gives it back. The content text is reset because the builder is
            // shared.
            showForegroundNotification(
                    getNotificationBuilder().setContentText("").build());
            cache.setStatus(key, CacheStatus.QUEUED);
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            // A fresh path is generated and stored in the map, then read back for TO_PATH, so the
            // map and the downloader agree on the path.
            String filePath = cache.newFilePath(key);
            cache.setFilePath(key, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", autoplay);
            // Tags the request with the file current now. If the current file changes before
            // completion, FileDownloaderReceiver routes the result to AudioCacheUpdater.
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives OVERWRITE false. The overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.dorvarel.dj_remix_dangdut.offline.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);

            startService(intent);
            // Tracked right after the start, so a repeat call for the same key returns early
            // through isDownloadPending.
            trackPendingDownload(key);
            return true;
        }

        return false;
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final boolean download(String key) {
        // Plain download: keeps an existing file, no autoplay, no PendingIntent.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true whenever the item is flagged downloaded, even if the path is empty and nothing
     * is deleted. Deletion runs in FileDeleteTask, and flags are reset only in its callback when
     * the file was actually deleted.
     */
    public final boolean deleteCacheItem(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isDownloaded(key)) {
                String filePath = cache.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Captures the map owning the item, so the asynchronous callback resets
                        // flags on that map even if the current map has been switched in the
                        // meantime.
                        final AudioCacheMap itemCache = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                        if (deleted) {
                                            itemCache.setDownloaded(key, false);
                                            itemCache.setStatus(key, CacheStatus.READY);
                                            broadcastDeleted(key, filePath);
                                        }
                                        else {
                                            int id = R.string.unable_to_delete_file;
                                            broadcastErrorMessage(key,
                                                    getString(id, filePath));
                                        }
                                    }
                                }
                        );
                        String[] filePaths = {filePath};
                        deleteTask.execute(filePaths);
                    }
                    else {
                        // The file is already gone, so the flags are reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheStatus status = cache.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a
            // downloader CANCELLED broadcast, which releases the slot.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", key);
                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current file, like the request that started the download.
                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    public final CacheItem getItem(String key) {
        // Each getter returns an empty default once onDestroy has cleared cache.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    // Merges a loaded cache file into the current cache, then deletes that file.
    private boolean mergeCache(String cacheFileName) {
        // The current file is never merged into itself. A name with no registered map returns
        // false and nothing is deleted.
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                !cacheFileName.equals(currentFileName)) {
            AudioCacheMap nextCache = findCache(cacheFileName);
            if (nextCache != null) {
                if (nextCache != null) {
                    // The loaded map takes the service callbacks and absorbs the current entries.
                    // It then replaces the current map and is registered under currentFileName, so
                    // it continues as the current file's map.
                    nextCache.deleteCallback = cacheDeleteCallback;
                    nextCache.statusListener = statusCallback;
                    if (nextCache != cache && cache != null) {
                        nextCache.merge(cache);
                    }
                    cache = nextCache;
                    registerCache(currentFileName, cache);
                }

                // Resolves the name inside the app's private files directory, where openFileOutput
                // writes.
                File cacheFile = getFileStreamPath(cacheFileName);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The file is deleted in the background, and the result is ignored.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                }
                            }
                    );

                    String[] filePaths = {cacheFilePath};
                    deleteTask.execute(filePaths);
                }
                // Flagged as not found whether or not the file existed, so mergeAndDeleteCache
                // will never load this name again.
                markNotFound(this, cacheFileName);
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (cacheRegistry != null) {
                        // Drops the old name's registry entry. The map itself stays registered
                        // under currentFileName.
                        cacheRegistry.remove(cacheFileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void mergeAndDeleteCache(String cacheFileName) {
        // Names flagged by markNotFound, and the current file, are never requested.
        if (cacheFileName.length() > 0) {
            boolean notFound = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!notFound && !cacheFileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);
                // MERGE_AND_DELETE makes AudioCacheLoaderReceiver merge on LOADED. It also keeps
                // FILE_NOT_FOUND and ERROR results from touching the ordinary load state.
                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(this);

        super.onCreate();

        localBroadcastManager = broadcastManager;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id must equal the
        // "audio_cache" id that getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map, so the status listener is never attached to the
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheCapacity(), cacheDeleteCallback);
        }
        cache.statusListener = statusCallback;

        // Each receiver is created and registered only once. The null checks match the nulling in
        // onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading markers start empty when their receivers register, so no
                // stale name blocks startSaver or startLoader.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.dj_remix_dangdut.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = localBroadcastManager;

        // All receivers are unregistered first. Results arriving later are not handled, including
        // the SAVED result of the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfNeeded lets the final save start even if an
            // earlier save of the same file was still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save uses the current map, before the callbacks and the map reference are
        // dropped.
        saveIfNeeded();

        if (cache != null) {
            // After this the controller methods and getters see a null cache and return their
            // defaults.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only start the service, and no further work is done for them.
        if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.START")) {
        }
        else if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If neither is set, startSaver
            // ignores the empty name.
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED, lastChangeTime 2000 and lastSaveTime 3000, nothing is
            // saved. Without the flag the save always starts.
            boolean saveCache = !onlyIfChanged || hasUnsavedChanges();
            if (saveCache) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }

            // Runs the same fallback as SAVE_CACHE, then reloads through startLoader, which skips
            // a file that is already loading.
            startLoader(cacheFileName);
        }
        else if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
            deleteCacheItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    public final void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cache != null) {
                // Selecting the file that is already current changes nothing.
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }

                // On first selection, entries collected before any file was chosen are merged into
                // the selected file's map, and nothing is saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(cacheFileName, true);
                    return;
                }

                // Re-registering keeps the outgoing map findable by its name after the switch,
                // even when startSaver skips it because that name is already being saved.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }

            // Selects without merging, so the outgoing file's entries do not leak into the next
            // file's map.
            selectCache(cacheFileName, false);
        }
    }

    private void saveCache(String cacheFileName) {
        // Always saves the current map, under whatever name is given.
        startSaver(cacheFileName, cache);
    }
}
