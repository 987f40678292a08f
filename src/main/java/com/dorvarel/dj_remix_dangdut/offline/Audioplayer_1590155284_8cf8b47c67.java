package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Intent;
import android.widget.TextView;

/**
 * The third audio list. Its track info helpers ($16 to $19) fill the fields below and show the
 * dialogs; the genre takes the year's place. This class must declare no anonymous class: javac
 * would name it $1, $2... and the helpers own $16 to $19.
 */
public class Audioplayer_1590155284_8cf8b47c67 extends TrackListActivity {
	/**
	 * The text of the resolver's last -3 or -1 error.
	 */
	volatile String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	boolean trackInfoLoaded;

	public Audioplayer_1590155284_8cf8b47c67() {
		super("Audioplayer_1590155284_8cf8b47c67", Audioplayer_1590155284_8cf8b47c67_PlaylistManager.class,
				R.string.Audioplayer_1590155284_8cf8b47c67_activity_title,
				R.array.Audioplayer_1590155284_8cf8b47c67_track_files, R.array.Audioplayer_1590155284_8cf8b47c67_track_titles,
				R.array.Audioplayer_1590155284_8cf8b47c67_track_descriptions, R.array.Audioplayer_1590155284_8cf8b47c67_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audioplayer_1590155284_8cf8b47c67_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audioplayer_1590155284_8cf8b47c67_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1590155284_8cf8b47c67_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	AudioItemResolver.ResultListener createResultListener(AudioItem item) {
		return new Audioplayer_1590155284_8cf8b47c67$16(this, item);
	}

	@Override
	void prepareDetails() {
		refreshTrackView(this);
	}

	static void handleItemResult(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item, AudioItemResult result) {
		player.handleResult(item, result, new Audioplayer_1590155284_8cf8b47c67$17(player, item),
				new Audioplayer_1590155284_8cf8b47c67$18(player, item), new Audioplayer_1590155284_8cf8b47c67$19(player));
	}

	static void clearTrackFields(Audioplayer_1590155284_8cf8b47c67 player) {
		player.trackTitle = "";
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackLocation = "";
	}

	static void applyTrackFields(Audioplayer_1590155284_8cf8b47c67 player) {
		player.fillTrackInfoView(player.trackTitle, player.trackArtist, player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
		if (player.trackInfoView != null) {
			((TextView)player.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
		}
	}

	/**
	 * Redraws the details view from the fields once the info is loaded.
	 */
	static void refreshTrackView(Audioplayer_1590155284_8cf8b47c67 player) {
		if (player.trackInfoLoaded) {
			applyTrackFields(player);
		}
	}
}
