/*
 * doInBackground tries every path, even after a failure, and ANDs the outcomes; onPostExecute then
 * hands the total to the listener on the main thread.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the listener hears whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onComplete(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... filePaths) {
        // With no paths at all, the result stays true.
        boolean deleted = true;
        for (String filePath : filePaths) {
            // Uses &= rather than &&, so delete still runs for the remaining paths after one
            // fails.
            deleted &= new File(filePath).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onComplete(deleted);
    }
}
