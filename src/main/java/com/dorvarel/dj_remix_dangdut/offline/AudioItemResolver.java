/*
 * AsyncTask that does all its work in doInBackground and calls the listener from that worker
 * thread, not the main thread. ShoutcastMetadataTask fetches and parses a live stream's page; a
 * file item gets a MediaMetadataRetriever from retriever(), which MetadataTask.readResult reads.
 * onResult is the last step of doInBackground, and onPostExecute is not overridden.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Resolves an item off the main thread: a live stream through its Shoutcast status page, a
 * bundled asset or a remote file through its tags. Something wrong is reported to onError first
 * (-1 the source cannot be reached, -3 the status page is bad, with the page's text); onResult
 * then gets the result, null when the item could not be resolved. A cancelled resolver reports
 * no result.
 */
final class AudioItemResolver extends AsyncTask<AudioItem, Void, Void> {

	interface ResultListener {
		void onResult(AudioItemResult result);

		void onError(String text, int code);
	}

	private final Context context;
	private final String folder;
	private final ResultListener listener;

	AudioItemResolver(Context context, String folder, ResultListener listener) {
		this.context = context;
		this.folder = folder;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AudioItem... items) {
		AudioItem item = items[0];
		AudioItemResult result = null;
		try {
			if (item.type.isLiveStream()) {
				String page = ShoutcastMetadataTask.readPage(item.uri);
				result = ShoutcastMetadataTask.parse(page);
				if (result == null) {
					// onError gets the raw page text here before onResult runs, and the result
					// becomes the empty singleton instead of null.
					listener.onError(page, -3);
					// The stream is there, only its status is unknown
					result = AudioItemResult.empty();
				}
			}
			else {
				result = MetadataTask.readResult(retriever(context, folder, item));
			}
		}
		catch (IOException | RuntimeException e) {
			// An exception leaves result null, so after the -1 error onResult receives null.
			listener.onError(e.toString(), -1);
		}
		// Cancelling does not stop the work already done, and onError may already have been
		// called; only onResult is skipped.
		if (!isCancelled()) {
			listener.onResult(result);
		}
		return null;
	}

	/**
	 * A retriever on a file item: a bundled asset opens as folder/uri in the app's assets.
	 */
	static MediaMetadataRetriever retriever(Context context, String folder, AudioItem item) throws IOException {
		if (item.isAsset()) {
			// Example: folder music and uri a.mp3 open music/a.mp3, while a null or empty folder
			// opens a.mp3 at the asset root.
			String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
			return AssetMetadataTask.retriever(context.getAssets().openFd(path));
		}
		return UrlMetadataTask.retriever(item.uri);
	}
}
