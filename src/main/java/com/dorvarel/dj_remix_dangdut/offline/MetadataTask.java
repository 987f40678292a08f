/*
 * Base for background tasks that produce an AudioItemResult. Subclasses supply doInBackground.
 * AsyncTask runs onPostExecute on the main thread only for a task that was not cancelled, and it
 * passes the result to the listener given at construction. readResult and release are shared
 * helpers for reading tags from a MediaMetadataRetriever and freeing it.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets an item's metadata off the main thread and hands it to the listener, unless the task was
 * cancelled first.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, AudioItemResult> {

	public interface Listener {
		void onMetadataReady(AudioItemResult result);
	}

	private final Listener listener;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(AudioItemResult result) {
		listener.onMetadataReady(result);
	}

	/**
	 * Reads a file's tags from a retriever whose source is set, then releases it. The song title
	 * reads "artist - title" as a stream's does; the bitrate is in kbps.
	 */
	static AudioItemResult readResult(MediaMetadataRetriever retriever) {
		AudioItemResult result = new AudioItemResult();
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (title != null) {
				// Example: artist "A" and title "T" give "A - T", and no artist gives just "T".
				// With no title, songTitle keeps whatever AudioItemResult starts with.
				result.songTitle = artist != null ? artist + " - " + title : title;
			}
			if (bitrate != null) {
				// Example: a tag of "128000" bits per second becomes 128. Integer division drops
				// any remainder.
				result.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			// The file could be read, so its source is online
			result.online = 1;
		}
		finally {
			release(retriever);
		}
		return result;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
