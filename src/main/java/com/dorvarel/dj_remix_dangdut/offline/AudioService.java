/*
 * A started and bound Service that holds one MediaPlayer for the current track of its Playlist.
 * onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT intents into private calls. play()
 * builds a new player and prepares it asynchronously, and the MediaPlayer callbacks then move the
 * state on. Every state change goes through setState, which copies it to the playlist and
 * broadcasts it; track, text, position and error changes have broadcasts of their own. A PLAY for
 * another list waits in pendingPlaylistId until onPlaylistLoaded brings that list.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the AudioItems of one Playlist with a MediaPlayer: bundled assets from the list's asset
 * folder, downloaded items from their cache file, anything else streamed from its uri. Screens
 * bind to it for the instance, send it the actions below as started intents, and follow it through
 * its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state after an error
	 * or when the list runs out.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.example.dj_remix_dangdut.offline.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.example.dj_remix_dangdut.offline.audio.action.PAUSE";
	static final String ACTION_STOP = "com.example.dj_remix_dangdut.offline.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.example.dj_remix_dangdut.offline.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.example.dj_remix_dangdut.offline.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.example.dj_remix_dangdut.offline.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.example.dj_remix_dangdut.offline.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.example.dj_remix_dangdut.offline.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.dj_remix_dangdut.offline.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.example.dj_remix_dangdut.offline.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.example.dj_remix_dangdut.offline.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.example.dj_remix_dangdut.offline.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.example.dj_remix_dangdut.offline.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.example.dj_remix_dangdut.offline.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.example.dj_remix_dangdut.offline.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.dj_remix_dangdut.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.example.dj_remix_dangdut.offline.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.example.dj_remix_dangdut.offline.broadcast.ERROR";

	/**
	 * The cache file the screens make current (AudioCacheService.setCurrentFile); a downloaded
	 * item plays from the file path it records.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running instance, for the managers' static calls.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/**
	 * Milliseconds into the next track to start at; used once, then back to 0.
	 */
	public int startPosition;

	/**
	 * Set in onCreate; the broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer; getDuration, getCurrentPosition and
	 * seekTo leave the player alone until then.
	 */
	private boolean prepared;
	/**
	 * setDataSource sets this only when the item plays from its remote uri; it is cleared whenever
	 * the player is released.
	 */
	private boolean streaming;
	/**
	 * Whether the user picked the current track himself; screens clear it when they hand over a
	 * list.
	 */
	private boolean userSelected;
	/**
	 * play compares it with areSame to decide whether a paused player can simply resume.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * A PLAY for a list this service did not hold: the list's id and the track to play once
	 * onPlaylistLoaded brings that list.
	 */
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is not null.
	 */
	private int pendingTrackIndex;

	/**
	 * Called by a PlaylistManager on its worker thread after it read a saved list. A play waiting
	 * for that list starts now, on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The callers are on a worker thread, so the work is posted to the main looper, where the
		// rest of the service runs; by then the instance may be gone.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				// A later PLAY for another id replaces pendingPlaylistId, so a list that arrives
				// for an older request is ignored.
				if (service != null && loaded != null && isPendingList(service, loaded)) {
					// Cleared before playing, so a second arrival of a list with the same id does
					// not restart playback.
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Called by a PlaylistManager on its worker thread with the list it rebuilt from its arrays.
	 * The saved list a waiting play named is being replaced, so that play is dropped.
	 */
	static void onPlaylistExpanded(final Playlist base) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				// Only the waiting request is dropped; the current list and the player are left as
				// they are.
				if (service != null && base != null && isPendingList(service, base)) {
					service.pendingPlaylistId = null;
				}
			}
		});
	}

	private static boolean isPendingList(AudioService service, Playlist list) {
		return service.pendingPlaylistId != null && service.pendingPlaylistId.equals(list.id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only if it still points here, so an older instance being destroyed never clears
		// a newer one.
		if (instance.get() == this) {
			instance = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system does not restart the service with a null intent,
		// and this line relies on that.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY without a list id always plays in the current list; with an id it plays at
			// once only when the id matches the list held now.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Not this list: have its manager load it, onPlaylistLoaded plays the track
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request waits until onPlaylistLoaded brings a list
				// with that id; a cancelled load intent drops it.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			}
			else {
				play(trackIndex);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			// The list moves its own current index; a track is played only when previous() reports
			// a move.
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the list's track at index; -1 (no selection) plays the first. The paused track
	 * resumes where it was.
	 */
	private void play(int index) {
		if (playlist == null) return;
		// Example: index -1 from a list with nothing selected plays track 0; an index for which
		// getItem gives null does nothing and leaves the current index unchanged.
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		
		// The index is recorded before the resume check, so both paths leave the list pointing at
		// this track.
		playlist.setCurrentIndex(index);
		// Resuming needs the Paused state, a player and the same uri and title; choosing another
		// track while paused falls through and builds a new player.
		if (state == State.Paused && player != null && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		
		// The old player is released before a new one is built, so at most one MediaPlayer exists;
		// this also clears prepared and streaming.
		releasePlayer();
		currentItem = item;
		// Example: a title Intro is shown as Intro, while a null or empty title falls back to the
		// uri.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(item);
		}
		catch (IOException e) {
			// When the data source cannot be set, no Preparing state or track broadcast goes out;
			// onPlaybackError stops the service and reports the error.
			onPlaybackError();
			return;
		}
		
		// The state and the two broadcasts go out before prepareAsync, so listeners learn of the
		// new track while it loads; onPrepared or onError follows later.
		setState(State.Preparing);
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(textIntent);
		Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		broadcastManager.sendBroadcast(trackIntent);
		
		player.prepareAsync();
	}

	// Assets open from the list's asset folder; remote items play from the cache once downloaded.
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			// Opens folder/uri from the assets; the player no longer needs the descriptor once
			// setDataSource returns, so it is closed at once.
			AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			return;
		}
		// Only the map registered under CACHE_FILENAME is checked; if it is not loaded yet, a
		// downloaded item streams from its uri.
		AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
		if (cache != null && cache.isDownloaded(item.uri)) {
			player.setDataSource(cache.getFilePath(item.uri));
		}
		else {
			player.setDataSource(item.uri);
			streaming = true;
		}
	}

	private void pause() {
		// A pause in any other state, such as Preparing, is ignored.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// With currentItem cleared, the next PLAY of the same track builds a fresh player instead
		// of resuming.
		currentItem = null;
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	// The player stops, and the error names the track it could not play.
	private void onPlaybackError() {
		// The message names the failing track through nowPlayingText; stop() broadcasts the
		// Stopped state before the ERROR broadcast goes out.
		String message = getString(R.string.unable_to_play_track, nowPlayingText);
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The list keeps a copy of the state, so code that holds only the Playlist sees it
			// too.
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// startPosition is used by the first track that prepares and then reset, so it never
		// carries over to later tracks.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	// The next track by repeat mode: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops at the end.
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When next(TRACK_ENDED) returns false, playback stops and currentItem is cleared.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onPlaybackError();
		// Returning true tells MediaPlayer that the error was handled, so onCompletion is not
		// called after it.
		return true;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * True while the current track plays from a remote uri rather than an asset or cached file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	// -1 until the track is prepared
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	// -1 until the track is prepared
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// A seek before preparation is dropped without a word, and no POSITION_CHANGED
			// broadcast is sent.
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Replaces the list without touching the player, so a track already playing goes on until
		// the next play, which uses the new list.
		this.playlist = playlist;
	}

	public void setUserSelected(boolean userSelected) {
		this.userSelected = userSelected;
	}

	// The track playing or paused; null when stopped
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// These defaults apply only while no list is set.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a list the call has no effect.
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		// The action constants are package-private; these public getters let other callers build
		// intents for this service.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
