/*
 * Callback to which TrackListActivity.handleResult posts a file's TrackInfo.
 */
package com.dorvarel.dj_remix_dangdut.offline;

/**
 * Receives a file's tags on the main thread; null when the file has none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
