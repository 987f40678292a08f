/*
 * IntentService that writes the map registered in AudioCacheService for the FILENAME extra back to
 * that private file as UTF-8 JSON. If no map is registered under that name, nothing is written and
 * ERROR is broadcast. It runs in the foreground with a notification on the audio_cache channel.
 * The result word ends the broadcast action, and FILENAME is echoed back. AudioCacheUpdater shares
 * write().
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that private file and broadcasts SAVED, or
 * ERROR, or CANCELLED when the service is stopped first.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started as a foreground service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before super queues the intent, so the service is already in
        // the foreground when the work begins.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").
                        setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
        // ERROR is the starting value, so both a missing map and a failed write report it.
        String result = "ERROR";
        if (cache != null) {
            try {
                if (stopped) {
                    result = "CANCELLED";
                }
                else {
                    write(this, cacheFileName, cache);
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException err) {
            }
        }

        Intent resultIntent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    static void write(Context context, String cacheFileName, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier contents of the file; the stream is closed even when
        // the write throws.
        OutputStream out = context.openFileOutput(cacheFileName, MODE_PRIVATE);
        try {
            out.write(cache.toJson().toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
