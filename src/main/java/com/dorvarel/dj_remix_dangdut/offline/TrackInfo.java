/*
 * Tag holder built by read(), which pulls four tags from a prepared MediaMetadataRetriever, always
 * releases it, and returns null when every tag is missing.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.media.MediaMetadataRetriever;

/**
 * A file's artist, album, year and genre tags.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
	String genre;

	/**
	 * Reads the tags from a retriever whose source is set, then releases it; null when the file
	 * has none of them.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		try {
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		}
		finally {
			// Runs even when extractMetadata throws, so the retriever is freed on every path and
			// callers must not reuse it.
			MetadataTask.release(retriever);
		}
		if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
			return null;
		}
		return info;
	}
}
