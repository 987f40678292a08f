/*
 * Static lookup of the audio player type. The Context is accepted but not read.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;

/**
 * The player preferences of the audio screens.
 */
public class PodcastPreferences {

	// Streaming is the only player type there is
	public static AudioPlayerType getPlayerType(Context context) {
		return AudioPlayerType.STREAM;
	}
}
