/*
 * Runs off the main thread with one uri, opens a MediaMetadataRetriever on it and passes that to
 * readResult. Any RuntimeException on the way, from opening or from reading, becomes
 * AudioItemResult.empty().
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its uri; an unreachable or unreadable file gives
 * AudioItemResult.empty().
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(String... uris) {
		try {
			// Only the first uri is read. With no uri at all, the index error is also a
			// RuntimeException and gives an empty result.
			return readResult(retriever(uris[0]));
		}
		catch (RuntimeException e) {
			return AudioItemResult.empty();
		}
	}

	/**
	 * A retriever on the uri; throws a RuntimeException when it cannot be reached or read.
	 */
	static MediaMetadataRetriever retriever(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return retriever;
		}
		catch (RuntimeException e) {
			// The retriever whose data source failed goes to release before the exception is
			// rethrown, so a caller only ever receives a retriever with its source set.
			release(retriever);
			throw e;
		}
	}
}
