/*
 * Backs one audio list screen: playlist storage and load intents go through
 * Audioplayer_1590155282_52e6244886_PlaylistManager, and each item gets its own
 * TrackInfoResultListener. Results reach handleAudioItemResult, which gives the inherited
 * handleResult three callbacks: one for ready track info, one fallback that shows the item alone,
 * and one for failure. The six trackInfo fields are shared state. clearTrackInfo empties them,
 * updateTrackInfo pushes them into the view, and prepareDetails redraws only while
 * showingTrackInfo is true.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Intent;

/**
 * The second audio list. Its track info helpers (TrackInfoResultListener, TrackInfoReadyListener,
 * ShowTrackInfoRunnable, TrackInfoFailedRunnable) fill the fields below and show the dialogs.
 */
public class Audioplayer_1590155282_52e6244886 extends TrackListActivity {
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The text of the resolver's last -3 or -1 error.
	 */
	volatile String lastHtml;
	/**
	 * Gates prepareTrackInfoDialog; while false, prepareDetails leaves the details view untouched.
	 */
	boolean showingTrackInfo;

	public Audioplayer_1590155282_52e6244886() {
		// Passes its own class name, the manager class, the title and four parallel track arrays
		// (files, titles, descriptions, types) to TrackListActivity.
		super("Audioplayer_1590155282_52e6244886", Audioplayer_1590155282_52e6244886_PlaylistManager.class,
				R.string.Audioplayer_1590155282_52e6244886_activity_title,
				R.array.Audioplayer_1590155282_52e6244886_track_files, R.array.Audioplayer_1590155282_52e6244886_track_titles,
				R.array.Audioplayer_1590155282_52e6244886_track_descriptions, R.array.Audioplayer_1590155282_52e6244886_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audioplayer_1590155282_52e6244886_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audioplayer_1590155282_52e6244886_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1590155282_52e6244886_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	AudioItemResolver.ResultListener createResultListener(AudioItem item) {
		return new TrackInfoResultListener(this, item);
	}

	@Override
	void prepareDetails() {
		prepareTrackInfoDialog();
	}

	void handleAudioItemResult(AudioItem item, AudioItemResult result) {
		// Each result gets fresh callbacks bound to this item, so the fields are filled for the
		// item the request was made for.
		handleResult(item, result, new TrackInfoReadyListener(this, item), new ShowTrackInfoRunnable(this, item), new TrackInfoFailedRunnable(this));
	}

	void clearTrackInfo() {
		// Uses empty strings rather than null, so after a clear fillTrackInfoView receives six
		// empty values.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Redraws the details view from the fields while track info is being shown.
	 */
	void prepareTrackInfoDialog() {
		if (showingTrackInfo) {
			updateTrackInfo();
		}
	}

	void updateTrackInfo() {
		fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}
}
