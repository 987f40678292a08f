/*
 * Plain holder filled by the metadata readers; fields start at 0 with an empty title. songTitle is
 * package-private, so only code in this package sets it.
 */
package com.dorvarel.dj_remix_dangdut.offline;

/**
 * What a metadata request found about an item: a live stream's Shoutcast status, or a file's
 * bitrate and title from its tags.
 */
public class AudioItemResult {
	private static final AudioItemResult EMPTY = new AudioItemResult();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * The one result that stands for "nothing found"; callers compare with it by identity.
	 */
	public static AudioItemResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
