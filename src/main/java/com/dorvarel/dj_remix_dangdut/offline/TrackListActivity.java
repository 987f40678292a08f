/*
 * Base activity for a list screen whose PlaylistManager service it drives only through intents and
 * local broadcasts. onCreate registers for the manager's broadcasts and then sends LOAD. A
 * NOT_LOADED reply leads to expandPlaylist, which gives the manager a base list and sends EXPAND
 * with saving. A LOADED or EXPANDED reply puts the manager's list into the adapter. The context
 * menu starts an AudioItemResolver whose subclass-made listener calls handleResult, which posts
 * the outcome to the main-thread handler for the subclass to show through fillTrackInfoView.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the second and third audio lists share: the list their PlaylistManager loads, or expands
 * from the screen's four arrays when no saved list is found, a tap that plays a row through
 * AudioService, and a row's Track info: the wait dialog while AudioItemResolver resolves the
 * item, then the details dialog the screen fills.
 */
abstract class TrackListActivity extends AndromoActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Ids for the deprecated showDialog API. The activity creates each dialog once and prepares it
	 * on every show.
	 */
	static final int DIALOG_TRACK_DETAILS = 2;
	static final int DIALOG_WAIT_FOR_METADATA_REQUEST = 3;
	/**
	 * Unlike prefix, this extra prefix is the same for every screen's manager.
	 */
	private static final String EXTRA = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.";

	private final String name;
	private final String prefix;
	private final Class<?> managerClass;
	private final int titleRes;
	private final int[] arrays;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private AudioListAdapter adapter;
	private AudioItemResolver resolver;
	/**
	 * Null until the manager's first LOADED or EXPANDED broadcast arrives.
	 */
	Playlist playlist;
	View trackInfoView;

	/**
	 * NOT_LOADED starts an expansion. LOADED and EXPANDED both mean the manager now holds the
	 * list, so it is read back and shown.
	 */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			}
			else {
				playlist = getManagerPlaylist();
				adapter.setPlaylist(playlist);
			}
		}
	};

	/**
	 * name is the screen's class name, which also names its manager's actions, saved file and
	 * asset folder; arrays are the files, titles, descriptions and track types.
	 */
	TrackListActivity(String name, Class<?> managerClass, int titleRes, int... arrays) {
		this.name = name;
		// Example: the name Audioplayer_1590155282_52e6244886 gives actions such as
		// "com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.LOAD".
		this.prefix = "com.dorvarel.dj_remix_dangdut.offline." + name + ".PlaylistManager.";
		this.managerClass = managerClass;
		this.titleRes = titleRes;
		// Must hold at least four ids in the order files, titles, descriptions, types, as
		// expandPlaylist reads them by index.
		this.arrays = arrays;
	}

	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * The manager's LOAD of the saved list, which hands it to AudioService.
	 */
	abstract Intent createLoadIntent(String filename);

	abstract AudioItemResolver.ResultListener createResultListener(AudioItem item);

	/**
	 * Fills the details view before the dialog shows.
	 */
	abstract void prepareDetails();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);

		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590155280_11b42aaec4);
		recyclerView.setAdapter(adapter);

		// The receiver is registered before LOAD is sent, so a fast reply from the manager is not
		// missed.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);

		// A saved list older than a day counts as not loaded, so it is expanded afresh
		Intent intent = new Intent(prefix + "action.LOAD", null, this, managerClass);
		// The same file name is used by LOAD, EXPAND and the reload PendingIntent, so all three
		// share one saved list.
		intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
		if (resolver != null) {
			// Stops a running lookup so its result is not handled for a finished screen.
			resolver.cancel(true);
		}
		// A result already posted would show its dialog on a screen that is gone
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * The manager builds the list on a base list that carries its id and asset folder, and saves
	 * it for the next LOAD.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
		base.path = name + "/playlist_0";
		// The base has no items and no id of its own, so build() uses its path as both id and
		// folder. The manager must hold it before EXPAND arrives.
		setManagerPlaylist(base.build());
		Intent intent = new Intent(prefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
		// Saving lets the next launch's LOAD find the list instead of expanding again.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Plays the row: at once when AudioService holds this list, else once the manager's LOAD hands
	 * it over.
	 */
	@Override
	public void onItemClick(int position) {
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(this, RequestCodes.next(), createLoadIntent(name + "_playlist.json"), 0));
		startService(intent);
		// Marks the row current in this screen's copy and redraws without waiting for the service.
		playlist.setCurrentIndex(position);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = adapter.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The menu item id is the row position, which onContextItemSelected reads back.
			menu.add(0, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = adapter.getItem(menuItem.getItemId());
		if (item == null) {
			// Not a row item, so the framework handles it.
			return super.onContextItemSelected(menuItem);
		}
		// The wait dialog appears before the lookup starts; cancelling it cancels the resolver.
		showDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
		resolver = new AudioItemResolver(this, playlist.folder, createResultListener(item));
		resolver.execute(item);
		return true;
	}

	/**
	 * Runs on the resolver's thread: a file's tags go to the listener, a live stream gets the
	 * fallback and an item that could not be resolved the failure, each on the main thread.
	 */
	void handleResult(AudioItem item, AudioItemResult result, final TrackInfoListener listener, Runnable fallback, Runnable failure) {
		// A null result means the item could not be resolved.
		if (result == null) {
			handler.post(failure);
		}
		else if (item.type.isLiveStream()) {
			handler.post(fallback);
		}
		else {
			TrackInfo info = null;
			try {
				// Opens the item again for its tags, and TrackInfo.read releases the retriever.
				info = TrackInfo.read(AudioItemResolver.retriever(this, playlist.folder, item));
			}
			catch (IOException | RuntimeException e) {
				// Read a moment ago, so the file is gone since: shown without tags
				e.printStackTrace();
			}
			// The lambda needs a final copy of info.
			final TrackInfo trackInfo = info;
			handler.post(() -> listener.onTrackInfo(trackInfo));
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		if (dialogId == DIALOG_TRACK_DETAILS) {
			// Runs once per activity, so trackInfoView stays the same view that later fills write
			// into.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		if (dialogId == DIALOG_WAIT_FOR_METADATA_REQUEST) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(d -> {
				if (resolver != null) {
					resolver.cancel(true);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_DETAILS) {
			// Called before every show, so each show displays the latest item.
			prepareDetails();
		}
	}

	/**
	 * Writes the texts into the details view, if there is one: a section shows only with text, an
	 * empty title reads track_has_no_title.
	 */
	void fillTrackInfoView(String title, String artist, String album, String year, String extra, String description) {
		// Null until the details dialog has been created once.
		if (trackInfoView == null) return;
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(title == null || title.isEmpty() ? getString(R.string.track_has_no_title) : title);
		fillSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		fillSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
		fillSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
		fillSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, extra);
		fillSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
	}

	private void fillSection(int headingId, int lineId, int textId, String text) {
		// Example: an artist of "" or null hides its heading, line and text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
