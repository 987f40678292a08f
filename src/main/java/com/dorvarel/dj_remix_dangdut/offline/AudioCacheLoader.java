/*
 * IntentService that loads a cache map, on its worker thread, from the private file named in the
 * FILENAME extra. read() pulls the whole file into memory, decodes it as UTF-8 JSON and builds the
 * map through AudioCacheMap.fromJson; AudioCacheUpdater reuses it. On success the map is
 * registered with AudioCacheService under the file name so other components can find it. The
 * outcome is sent back as a local broadcast whose action ends in the result word, and it echoes
 * FILENAME and MERGE_AND_DELETE for the receiver.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped first; MERGE_AND_DELETE
 * is passed back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets this on the main thread and the worker thread reads it, hence volatile; a
     * load that finishes after the stop is not registered.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = read(this, cacheFileName);
            // The check comes only after the read, so a stop during the read still waits for the
            // whole file, but the map is then thrown away.
            if (stopped) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(cacheFileName, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException err) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException err) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FILENAME", cacheFileName);
        resultIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    static AudioCacheMap read(Context context, String cacheFileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(cacheFileName);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1. An empty file gives an empty text, which
            // new JSONArray rejects with JSONException, so the broadcast says ERROR.
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONArray(text.toString("UTF-8")));
        }
        finally {
            in.close();
        }
    }
}
