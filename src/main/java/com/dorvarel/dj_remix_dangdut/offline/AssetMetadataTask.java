/*
 * Metadata task for bundled tracks: doInBackground opens a MediaMetadataRetriever on the first
 * descriptor and hands it to MetadataTask.readResult. Any RuntimeException becomes the shared
 * empty result. AudioItemResolver also uses retriever() for asset items.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags through its AssetFileDescriptor; an unreadable file gives
 * AudioItemResult.empty().
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(AssetFileDescriptor... afds) {
		try {
			return readResult(retriever(afds[0]));
		}
		catch (RuntimeException e) {
			return AudioItemResult.empty();
		}
	}

	/**
	 * A retriever on the asset; throws a RuntimeException when the file cannot be read. The
	 * descriptor is closed either way.
	 */
	static MediaMetadataRetriever retriever(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return retriever;
		}
		catch (RuntimeException e) {
			// The caller never receives the retriever when setDataSource fails, so it is released
			// here before the exception is rethrown.
			release(retriever);
			throw e;
		}
		finally {
			try {
				afd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
