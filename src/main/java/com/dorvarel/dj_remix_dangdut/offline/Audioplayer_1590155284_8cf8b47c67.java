/*
 * Backs another audio list screen whose result helpers are nested static classes.
 * TrackInfoResultListener sends each result to handleItemResult, which gives the inherited
 * handleResult three callbacks: TrackInfoReadyListener fills the fields from a TrackInfo,
 * ShowTrackInfoRunnable fills them from the item alone, and TrackInfoFailedRunnable only shows a
 * toast. The six track fields and trackInfoLoaded live on the player. applyTrackFields pushes the
 * fields into the view and relabels the year heading as genre, and prepareDetails redraws only
 * once trackInfoLoaded is set.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The third audio list. Its track info helpers, nested at the end, fill the fields below and show
 * the dialogs; the genre takes the year's place.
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
	String trackDescription;
	/**
	 * Both success paths set this to true, and this class never sets it back to false, so after
	 * the first details dialog every prepareDetails redraws from the fields.
	 */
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
		return new TrackInfoResultListener(this, item);
	}

	@Override
	void prepareDetails() {
		refreshTrackView(this);
	}

	/**
	 * Builds new callbacks for every result, each bound to the given player and item.
	 */
	static void handleItemResult(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item, AudioItemResult result) {
		player.handleResult(item, result, new TrackInfoReadyListener(player, item),
				new ShowTrackInfoRunnable(player, item), new TrackInfoFailedRunnable(player));
	}

	static void clearTrackFields(Audioplayer_1590155284_8cf8b47c67 player) {
		player.trackTitle = "";
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = "";
	}

	static void applyTrackFields(Audioplayer_1590155284_8cf8b47c67 player) {
		// The genre goes in as the fourth value, the slot the other list uses for the year.
		player.fillTrackInfoView(player.trackTitle, player.trackArtist, player.trackAlbum, player.trackGenre, player.trackComment, player.trackDescription);
		// The heading is relabelled only when the inherited trackInfoView exists; otherwise the
		// label keeps its default text.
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

	/**
	 * Passes results on to the player. Only two status codes are kept, as the error message.
	 */
	static final class TrackInfoResultListener implements AudioItemResolver.ResultListener {
		final Audioplayer_1590155284_8cf8b47c67 player;
		final AudioItem item;

		TrackInfoResultListener(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult(AudioItemResult result) {
			// Every result, whatever its content, is routed through the player's handleResult.
			Audioplayer_1590155284_8cf8b47c67.handleItemResult(this.player, this.item, result);
		}

		@Override
		public final void onError(String message, int status) {
			// Any other status code is ignored and leaves errorMessage unchanged.
			if ((status == -3) || (status == -1)) {
				this.player.errorMessage = message;
			}
		}
	}

	static final class TrackInfoReadyListener implements TrackInfoListener {
		final Audioplayer_1590155284_8cf8b47c67 player;
		final AudioItem item;

		TrackInfoReadyListener(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		/**
		 * Title and description always come from the item. Only artist, album and genre come from the
		 * result.
		 */
		@Override
		public final void onTrackInfo(TrackInfo result) {
			// removeDialog also drops the stored dialog, so the next wait dialog is built again.
			this.player.removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
			Audioplayer_1590155284_8cf8b47c67.clearTrackFields(this.player);
			this.player.trackTitle = this.item.title;
			// A null result still opens the details dialog, with the item's title and description
			// and empty artist, album and genre.
			if (result != null) {
				this.player.trackArtist = result.artist;
				this.player.trackAlbum = result.album;
				this.player.trackGenre = result.genre;
			}
			else {
				this.player.trackArtist = "";
				this.player.trackAlbum = "";
				this.player.trackGenre = "";
			}
			// The comment field is empty on every path in this class.
			this.player.trackComment = "";
			this.player.trackDescription = this.item.description;
			Audioplayer_1590155284_8cf8b47c67.applyTrackFields(this.player);
			// Set before refreshTrackView, so the refresh sees the info as loaded.
			this.player.trackInfoLoaded = true;
			Audioplayer_1590155284_8cf8b47c67.refreshTrackView(this.player);
			// Opened on every call, even when the result was null.
			this.player.showDialog(DIALOG_TRACK_DETAILS);
		}
	}

	/**
	 * Fallback that shows the item's own title and description with every other field empty.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audioplayer_1590155284_8cf8b47c67 player;
		final AudioItem item;

		ShowTrackInfoRunnable(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// The wait dialog is closed before the fields change, the same order the ready
			// listener uses.
			this.player.removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
			Audioplayer_1590155284_8cf8b47c67.clearTrackFields(this.player);
			// This refresh runs before the fields are filled, so the view is redrawn from the cleared
			// state.
			Audioplayer_1590155284_8cf8b47c67.refreshTrackView(this.player);
			this.player.trackTitle = this.item.title;
			this.player.trackArtist = "";
			this.player.trackAlbum = "";
			this.player.trackGenre = "";
			this.player.trackComment = "";
			this.player.trackDescription = this.item.description;
			// This call is what shows the item's title and description. The refresh above only
			// acts if trackInfoLoaded was already true from an earlier item; on the first run it
			// does nothing.
			Audioplayer_1590155284_8cf8b47c67.applyTrackFields(this.player);

			this.player.trackInfoLoaded = true;
			this.player.showDialog(DIALOG_TRACK_DETAILS);
		}
	}

	static final class TrackInfoFailedRunnable implements Runnable {
		final Audioplayer_1590155284_8cf8b47c67 player;

		TrackInfoFailedRunnable(Audioplayer_1590155284_8cf8b47c67 player) {
			this.player = player;
		}

		/**
		 * Closes the wait dialog without showing the details dialog.
		 */
		@Override
		public final void run() {
			this.player.removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
			// The fields and trackInfoLoaded keep whatever an earlier item left, so a later
			// details redraw shows that older info.
			Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
