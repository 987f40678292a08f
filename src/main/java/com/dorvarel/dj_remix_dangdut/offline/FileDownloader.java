/*
 * A started service that queues each request on a single-thread executor, keyed by FROM_URI in
 * downloads, and reports progress as local broadcasts whose actions end in the result name.
 * onStartCommand either flags the Download for that URI as cancelled or queues a new one. Each
 * Download runs download(), which streams the response into TO_PATH and checks the flag before
 * each read. A finishing Download stops the service with the latest start id once the map is
 * empty. Every broadcast repeats FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED (after a CANCEL action) or ERROR with ERROR_MESSAGE. A
 * response of an UNACCEPTABLE_MIME_TYPES type is refused. AUTOPLAY, AUTOPLAY_INTENT and
 * AUDIO_CACHE_FILENAME are passed back.
 */
public class FileDownloader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds one entry per URI. A second request for the same URI replaces the entry, but the first
     * Download still runs, and later cancels reach only the newer one.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Volatile because the main thread writes it and the worker thread reads it.
     */
    private volatile int lastStartId;

    private final class Download implements Runnable {
        final Intent request;
        final String uri;
        final String filePath;
        /**
         * Set on the main thread and read by the worker before each read of the response.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
            filePath = request.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH");
        }

        @Override
        public void run() {
            // A Download cancelled while still queued never opens a connection.
            if (cancelled) {
                broadcast("CANCELLED", this, null);
            }
            else {
                broadcast("DOWNLOADING", this, null);
                download(this);
            }
            // Read first: a start after this read makes stopSelf(startId) do nothing.
            int startId = lastStartId;
            // The two-argument remove leaves a newer Download queued under the same URI in place.
            downloads.remove(uri, this);
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI");
        if ("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URI that is not queued still answers CANCELLED, built from the cancel
            // intent, so it carries that intent's TO_PATH and AUDIO_CACHE_FILENAME.
            Download download = downloads.get(uri);
            if (download != null) {
                download.cancelled = true;
            }
            else {
                broadcast("CANCELLED", new Download(intent), null);
            }
        }
        else {
            Download download = new Download(intent);
            downloads.put(uri, download);
            executor.execute(download);
        }
        lastStartId = startId;
        // Usually empty here only after a cancel that found nothing queued, which stops the
        // service at once.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        // The system does not restart the service if it is killed, so queued requests are lost.
        return START_NOT_STICKY;
    }

    private void download(Download download) {
        File file = new File(download.filePath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.uri).openConnection();
            String accept = download.request.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int status = connection.getResponseCode();
                // Any code but 200, such as 206 or 404, ends with ERROR before anything is written
                // to TO_PATH.
                if (status != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", download, getString(R.string.download_error_status, status));
                    return;
                }
                String mimeType = connection.getContentType();
                if (mimeType != null) {
                    // Parameters are dropped and the type is lower-cased in the US locale before
                    // matching, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg"; list entries
                    // must be lower case to match.
                    mimeType = mimeType.split(";")[0].trim();
                    ArrayList<String> unacceptableTypes = download.request.getStringArrayListExtra(
                            "com.dorvarel.dj_remix_dangdut.offline.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptableTypes != null && unacceptableTypes.contains(mimeType.toLowerCase(Locale.US))) {
                        broadcast("ERROR", download, getString(R.string.download_error_mime_type, mimeType));
                        return;
                    }
                }
                // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be
                // -1.
                long totalBytes = connection.getContentLength();
                long receivedBytes = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    // The flag is checked before each read, so a cancel takes effect within one
                    // 16384-byte read.
                    for (int count; !download.cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        receivedBytes += count;
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always sends PROGRESS;
                        // after that, at most one is sent per 500 ms.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            broadcastProgress(download, receivedBytes, totalBytes);
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                if (!download.cancelled) {
                    // Repeats the final count, since the last chunk may have fallen inside a 500
                    // ms gap.
                    broadcastProgress(download, receivedBytes, totalBytes);
                    broadcast("DOWNLOADED", download, null);
                    return;
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException err) {
            // An IOException after a cancel falls through to the CANCELLED path below; either way
            // the partial file is deleted.
            if (!download.cancelled) {
                file.delete();
                broadcast("ERROR", download, getString(R.string.download_error, err.toString()));
                return;
            }
        }
        // Reached only when cancelled, either by the flag stopping the loop or by an error while
        // cancelled. The early ERROR returns above delete no file.
        file.delete();
        broadcast("CANCELLED", download, null);
    }

    private void broadcastProgress(Download download, long receivedBytes, long totalBytes) {
        Intent intent = result("PROGRESS", download);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.PROGRESS_BYTES", receivedBytes);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String result, Download download, String errorMessage) {
        Intent intent = result(result, download);
        if (errorMessage != null) {
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.ERROR_MESSAGE", errorMessage);
        }
        // Only DOWNLOADED carries the autoplay extras; AUTOPLAY defaults to false when the request
        // lacks it.
        if ("DOWNLOADED".equals(result)) {
            intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY",
                    download.request.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = download.request.getParcelableExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent result(String result, Download download) {
        // For example, the PROGRESS broadcast's action ends in ".broadcast.PROGRESS".
        Intent intent = new Intent("com.dorvarel.dj_remix_dangdut.offline.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", download.uri);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.TO_PATH", download.filePath);
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME",
                download.request.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    @Override
    public void onDestroy() {
        // Drops queued Downloads, which then send no broadcast, and interrupts the worker thread.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: there is no binding interface.
        return null;
    }
}
