/*
 * Shows a track list built from string-array resources, plays it through a bound playback service,
 * and mirrors that service's state in on-screen controls: seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators. The playlist is either built directly in onCreate or
 * loaded and expanded in the background by a playlist manager service, whose results arrive as
 * local broadcasts and replace the activity's playlist. Playback state also arrives by local
 * broadcast. Binding and receiver registration happen in onStart and are undone in onStop, so
 * playback can only be controlled while the activity is visible. Shuffle and repeat choices are
 * persisted in shared preferences and read back ahead of the playlist's own values. A per-track
 * context menu drives set-as-ringtone through a permission flow, sharing, a metadata dialog fed by
 * async tasks, and cache download and delete requests.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the list adapter's item-click
 * and context-menu listener, so every user action on the controls or rows is routed back through
 * this activity.
 */
public class Audioplayer_1590155280_11b42aaec4 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog. The
	 * third constant is the request code for the system write-settings screen, matched again in
	 * onActivityResult.
	 */
	private static final int DIALOG_TRACK_DETAILS = 2;
	private static final int DIALOG_WAIT_FOR_METADATA_REQUEST = 3;
	private static final int REQUEST_CHANGE_WRITE_SETTING_PERMISSION = 50;

	private static boolean enabledByDefault = true;
	/**
	 * A single checker shared by all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	
	protected	RecyclerView						recyclerView;
	/**
	 * Kept so saveListState can read the first fully visible row and restoreListScroll can scroll
	 * back to it.
	 */
	protected	LinearLayoutManager					layoutManager;

	private		LocalBroadcastManager			localBroadcastManager;
	private		int								toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * branches compare it with the no_track string to decide whether the title may be overwritten
	 * or cleared, and it is saved across recreation.
	 */
	private		String							statusText;
	/**
	 * Set when the binder connects and cleared only in onDestroy; nearly every caller null-checks
	 * it because clicks and broadcasts can arrive before binding completes.
	 */
	private		AudioService					service;
	private		AudioServiceReceiver			audioServiceReceiver;
	private		boolean							cacheBound;
	private		AudioCacheService				audioCacheService;
	private		SetRingtoneReceiver				setRingtoneReceiver;
	private		PlaylistManagerReceiver			playlistManagerReceiver;
	private		CacheSyncTask					cacheSyncTask;
	private		View							trackInfoView;
				/**
				 * The fields from trackInfoScrollY through trackInfoDescription hold what the
				 * track details dialog shows. They are written by showTrackInfo, read by
				 * onPrepareDialog, and round-tripped through the saved instance state so a rotated
				 * dialog shows the same text and scroll offset.
				 */
				int								trackInfoScrollY;
				String							trackInfoTitle;
				String							trackInfoAlbum;
				String							trackInfoArtist;
				String							trackInfoYear;
				String							trackInfoShoutcast;
				String							trackInfoDescription;
				/**
				 * Non-null while a metadata request is in flight or queued for the wait dialog.
				 * onCreate reads it (after restore) to force an immediate playlist reload, and
				 * showTrackInfo clears it when results arrive.
				 */
				AudioItem						pendingTrackInfoItem;
				MetadataTask					trackInfoTask;
				/**
				 * Compared by hasNewHtml and carried across recreation under the key
				 * "LastBad7Html".
				 */
				volatile String					lastBad7Html;
	private		boolean							playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the service are available; it is
	 * consumed, and reset to false, by onServiceConnected or refreshAdapter.
	 */
	private		boolean							autoPlayPending;
	private		boolean							retainingInstance;
	private		MenuItem						refreshMenuItem;
	/**
	 * Records a refresh animation request that arrived before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation when it sees this flag.
	 */
	private		boolean							startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed, and it is saved
	 * so recreation keeps the same menu.
	 */
	private		boolean							needRefreshAction;
				boolean							showingTrackInfo;
	private		Playlist						playlist;
	private		AudioCacheController			cacheTask;
	private		SeekBar							seekBar;
	private		TextView						currentTimeView;
	private		TextView						totalTimeView;
	private		TextView						trackTitleView;
	private		ImageButton						playButton;
	private		ImageButton						pauseButton;
				/**
				 * -1 means unresolved; onCreate fills it once and the share fallbacks pass it to
				 * getDefaultAppName.
				 */
				int								defaultAppIndex = -1;
	/**
	 * Both fields hold -1 when no set-as request is pending. Otherwise permissionRequestCode holds
	 * the menu group code (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex holds the row
	 * position, which survive a round trip to a permission prompt or the settings screen.
	 */
	private		int								permissionRequestCode = -1;
	private		int								pendingItemIndex = -1;
	private		AudioPlayerType					playerType = AudioPlayerType.STREAM;
	/**
	 * One toast is reused, so repeated shuffle/repeat taps replace the text instead of queueing
	 * several toasts.
	 */
	private		Toast							toast = null;
	/**
	 * The starting values are overwritten by applyToolbarColors during onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private		int								activeColor = -536870913;
	private		int								inactiveColor = -536870913;
	/**
	 * serviceBinding is raised before bindService so a second onStart or playTrack does not bind
	 * again while the first bind is pending. serviceBound is raised only in the connection
	 * callback. onStop clears both.
	 */
	private		boolean							serviceBound = false;
	private		boolean							serviceBinding = false;
	
	private		boolean							showRingtoneOption = true;
	private		boolean							showNotificationOption = true;
	private		boolean							showAlarmOption = true;
	private		boolean							showShareOption = true;
	private		boolean							showShareAction = true;
	
	/**
	 * Phase of the blinking time label; each blinker tick applies the current phase and then flips
	 * it, so consecutive ticks alternate visible and invisible.
	 */
	private		boolean							timeVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from background metadata
	 * callbacks run on the UI thread.
	 */
	private final	Handler						handler = new Handler();
	private		int								displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is consumed by whichever of onServiceConnected or refreshAdapter first sees both a
	 * playlist and a service.
	 */
	private		int								autoPlayTrackIndex = -1;

	/**
	 * Binding callbacks for the playback service; on connect they reconcile the activity's
	 * playlist with the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The service object is taken from the binder's reference, and the UI is refreshed before
		// the playlists are compared, so the controls reflect whatever the service was already
		// doing.
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			Audioplayer_1590155280_11b42aaec4.this.service = (AudioService)binder.serviceReference.get();
			Audioplayer_1590155280_11b42aaec4.this.serviceBound = true;
			
			refreshPlaybackUi();
				
			// Blink the current time while the current playlist is paused
			if (service != null && isPlayingCurrentPlaylist() && service.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				// A service with no tracks adopts this activity's list from the start, with no
				// resume position and not marked as user-selected.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Update AudioService with new playlist
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setUserSelected(false);
				}
				else {
					// Replace activity playlist with service playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						// When both lists describe the same tracks, the activity and the adapter
						// switch to the service's own instance, so index changes made by the
						// service show up in the list rows.
						playlist = servicePlaylist;
						
						service.startPosition = 0;
						service.setUserSelected(false);
						
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// An explicit index from the launching intent wins over the pending flag, which
				// starts track 0. As in refreshAdapter, the index plays only if the service is
				// stopped or paused on another list. Both are reset so a later reconnect does not
				// restart playback.
				if (autoPlayTrackIndex >= 0) {
					if (service.isStopped() || (service.isPaused() && !playlist.isSameAs(service.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Indicators are redrawn after connecting because getShuffleMode and getRepeatMode may
			// now fall back to the service when no preference is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the stale service reference stays until onDestroy, and
		// later calls go through the null checks on it.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audioplayer_1590155280_11b42aaec4.this.serviceBound = false;
		}
	};
	
	/**
	 * Binding callbacks for the cache service. The merge into the shared cache file runs before
	 * CacheSyncTask starts, so the sync pass sees entries merged from this activity's own cache
	 * file.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
	        ServiceBinder binder = (ServiceBinder)serviceBinder;
	        Audioplayer_1590155280_11b42aaec4.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
	        Audioplayer_1590155280_11b42aaec4.this.cacheBound = true;
	        
	        // Set current file to merge into
	        Audioplayer_1590155280_11b42aaec4.this.audioCacheService.setCurrentFile("audio_cache.dat");
	        
	        // Merge cached files if found
	        Audioplayer_1590155280_11b42aaec4.this.audioCacheService.mergeAndDeleteCache("Audioplayer_1590155280_11b42aaec4_cache.dat");
	        // The task reads the activity's fields from a background thread; it is cancelled in
	        // onStop.
	        cacheSyncTask = new CacheSyncTask();
	        cacheSyncTask.activity = Audioplayer_1590155280_11b42aaec4.this;
	        cacheSyncTask.execute();
	    }
	    
		// Dropping the service also drops the cache controller, so no stale controller is used
		// after the binding is lost.
		@Override
	    public void onServiceDisconnected(ComponentName className) {
	    	Audioplayer_1590155280_11b42aaec4.this.cacheBound = false;
	    	Audioplayer_1590155280_11b42aaec4.this.cacheTask = null;
	    }
	};
	
	// Toggles the current time text on and off while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The view is set from the current phase before the phase flips, so the label
				// starts in whatever phase the last stop left behind.
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and current-time label once, then reposts itself every 1000 ms for as
	 * long as the service reports playing. A pause or stop therefore ends the loop without
	 * explicit cancellation.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (service != null && seekBar != null) {
				int position = service.getCurrentPosition();
				// The service reports -1 when it has no position; the label then shows "0:00"
				// instead of formatting -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (service.isPlaying()) {
					seekBar.postDelayed(Audioplayer_1590155280_11b42aaec4.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Reachability of the parent screen is delegated to the shared checker with the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Routes every transport and indicator button. Prev and next go to the service only when it is
	 * playing this activity's list; otherwise they just move the list selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		
		int viewId = view.getId();
		
		if (viewId == R.id.play) {
			// Play hands the current playlist to the service, then starts playback at the
			// playlist's current index, or at 0 when there is no playlist.
			if (service != null) {
				service.setPlaylist(playlist);
				service.startPosition = 0;
				
				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.example.dj_remix_dangdut.offline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				// Android Analytics
				getAudioEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Audio", "Play", "Audioplayer_1590155280_11b42aaec4");
			}
		}
		else if (viewId == R.id.pause) {
			if (service != null) {
				Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (service != null) {
				Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// isPlayingCurrentPlaylist guarantees a non-null service here, so the intent can be
			// built from it.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
				startService(intent);
				return;
			}
			
			// Not playing this playlist, so only move the selection
			if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
				startService(intent);
				return;
			}
			
			// Not playing this playlist, so only move the selection
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Shuffle has two states: anything other than SEQUENTIAL toggles back to SEQUENTIAL,
			// and the toast text matches the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String toastMessage = null;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, toastMessage);
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value
			// returns without changing anything.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String toastMessage = null;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, toastMessage);
		}
	}
	
	/**
	 * Always yields "audio_event", built by lower-casing "Audio" and appending the suffix.
	 */
	private static String getAudioEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}
	
	/**
	 * Registered in onStart for the two actions of the ringtone service and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.dj_remix_dangdut.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.dj_remix_dangdut.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist while keeping the current shuffle and repeat modes; a list that could not be loaded
	 * triggers a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check must run before the playlist field is replaced, because afterwards it
				// would compare against the new list.
				boolean serviceIsPlayingOldPlaylist = false;
				if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
					serviceIsPlayingOldPlaylist = true;
				}
				
				// Save current player state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager passes its result through a static holder rather than in the intent.
				Playlist newPlaylist = Audioplayer_1590155280_11b42aaec4_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace existing playlist
					playlist = newPlaylist;
					
					// Restore player state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The new list goes to the service first, so its current index follows the
					// track being played, and only then is the adapter rebound.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through the manager, which keeps the saved
					// file in step with the modes restored above.
					savePlaylist();
					
					if (serviceIsPlayingOldPlaylist) {
						// Update audio service with the new playlist
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					if (service != null && isPlayingCurrentPlaylist() && service.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			
			// Nothing usable was stored, so the list is rebuilt from the resource arrays and the
			// refresh animation starts.
			if ("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start Expander service
				expandPlaylist();
				return;
			}
			
			// Handled like a load, except that nothing is saved here (the expand request already
			// asked the manager to save afterwards) and the refresh animation is stopped even when
			// no playlist came back.
			if ("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingOldPlaylist = false;
				if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
					serviceIsPlayingOldPlaylist = true;
				}

				// Save current player state
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audioplayer_1590155280_11b42aaec4_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace existing playlist
					playlist = newPlaylist;
						
					// Restore player state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsPlayingOldPlaylist) {
						// Update audio service with the new playlist
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			
			if (!"com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.STATUS");
				if (status == null) return;
				
				// The status string must name a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException otherwise. Of those statuses, only ERROR_EXPANDING has
				// an effect here.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				default:
					break;
				}
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping the track it is playing selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the playlist field before calling, so the field and the argument are
		// the same object when the identity check below runs.
		if (service != null && newPlaylist != null) {
			Playlist currentPlaylist = service.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				if (!currentPlaylist.isIdentical(playlist)) {
					// If the service's list is not the same as the new one, the method returns and
					// the service keeps the list it has.
					boolean playlistContainsCurrentPlaylist = currentPlaylist.isSameAs(newPlaylist);
					if (!playlistContainsCurrentPlaylist) {
						return;
					}
					// The new list's current index comes from the service's list, unless that
					// index is -1 or no longer points at the item the service is playing. In that
					// case the service item is searched in the new list, first as an item and then
					// by URI. Example: the service's list is at index 3, but the playing item sits
					// at position 5 of the new list, so the new list's index becomes 5.
					int currentPlaylistIndex = currentPlaylist.getCurrentIndex();
					if (currentPlaylistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPlaylistIndex), service.getCurrentItem())) {
						AudioItem serviceItem = service.getCurrentItem();
						if (serviceItem != null) {
							currentPlaylistIndex = newPlaylist.indexOf(serviceItem);
							if (currentPlaylistIndex == -1) {
								// Try alternate URL
								currentPlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentPlaylistIndex = -1;
						}
					}
					
					// A lookup that found nothing yields -1, which fails this check, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}
				// The service's playback state is copied onto the list so that saveListState can
				// persist it.
				newPlaylist.playerState = service.getState();
			}
	
			// Update audio service with the new playlist
			service.setPlaylist(newPlaylist);
			service.startPosition = 0;
		}
	}
		
	/**
	 * Receives playback broadcasts and ignores all of them while the service plays some other
	 * list, so another list's state never shows in these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.example.dj_remix_dangdut.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.dj_remix_dangdut.offline.extra.STATE");
				intent.getIntExtra("com.example.dj_remix_dangdut.offline.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.State.valueOf(state)) {
				// Preparing already shows the pause button and resets progress, so the controls
				// respond before audio starts.
				case Preparing:
					if (service != null) {
						setTrackTitle(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// refreshPlaybackUi reloads the duration, restarts the progress loop and
				// reinstalls the seek listener.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					
					stopTimeBlink();
					break;
				case Stopped:
					// onStop nulls the cached seek bar, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					
					stopTimeBlink();
					// The title is cleared only when it shows real text; the no_track placeholder
					// is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null) {
						blinker.start();
					}
					
					break;
				default:
					break;
				}
				
				// Every state change repaints the rows so the per-row playing indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.dj_remix_dangdut.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.dj_remix_dangdut.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.example.dj_remix_dangdut.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.dj_remix_dangdut.offline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (service != null) {
					AudioService.State playbackState = service.getState();
					if (playbackState == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.example.dj_remix_dangdut.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.dj_remix_dangdut.offline.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title unchanged.
				String error = intent.getStringExtra("com.example.dj_remix_dangdut.offline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Re-reads the seek bar on every call because onStop drops the cached reference. It has two
	 * outcomes: live controls while the service plays this list, or a fully reset, disabled set of
	 * controls otherwise.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are read only once the service is prepared; before that
				// the bar just sits at 0.
				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());
					// The title is replaced only when nothing real is shown, so an error message
					// or a newer now-playing text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getNowPlayingText());
					}
					int position = service.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = service.getDuration();
					String trackLength = "0:00";
					if (duration != -1) {
						trackLength = TimeFormatter.format(duration);
					}
					setTotalTimeText(trackLength);
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each refresh. User drags seek the service only while
				// it plays this list; otherwise they move just the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				    	if (fromUser && Audioplayer_1590155280_11b42aaec4.this.service != null) {
				    		if (isPlayingCurrentPlaylist()) {
				    			Audioplayer_1590155280_11b42aaec4.this.service.seekTo(progress);
				    		}
				    		setCurrentTimeText(TimeFormatter.format(progress));
				    	}
				    }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			}
			else {
				// With no service or another list playing, the bar is disabled and every label
				// returns to its empty state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The view is forced visible after stopping, because the blinker may have stopped in its
	 * invisible phase.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Row taps start that row directly; negative positions, which carry no item, are ignored.
	 */
	@Override
	public void onItemClick(int viewIndex) {
		if (viewIndex < 0) return;
		
		// Open item selected
		playTrack(viewIndex);
		
		// Android Analytics
		getAudioEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Audio", "Play", "Audioplayer_1590155280_11b42aaec4");
	}
	
	/**
	 * Persists the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current index. commit writes synchronously, so the values are
	 * on disk when onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls back to the row saved by saveListState; with nothing saved it scrolls to 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		
		int listIndex = prefs.getInt("listIndex", 0);
		
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex); 
		}
	}
	
	/**
	 * A named preference file that holds the PLAYLIST_MODE and REPEAT_MODE keys, separate from the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.example.dj_remix_dangdut.offline.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The maximum age decides whether the manager reloads or keeps the stored list. onCreate
	 * passes 0 to force a reload, and onRestart passes 86,400,000 ms, which is one day.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillisecs) {
		// Start PlaylistManager to load playlist asynchronously if playlist is stale
		Intent intent = new Intent("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.LOAD", null, this, Audioplayer_1590155280_11b42aaec4_PlaylistManager.class);
		intent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1590155280_11b42aaec4_playlist.json");
		intent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}
	
	/**
	 * Preferences win. Because loadSavedShuffleMode supplies SEQUENTIAL when the key is absent,
	 * the playlist, service and SEQUENTIAL fallbacks are reached only when no preferences object
	 * is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		
		result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (service != null) {
				result = service.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		return result;
	}
	
	/**
	 * SHUFFLE only retints the current icon with the active color; SEQUENTIAL and any other value
	 * restore the plain icon with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffle) {
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the activity's list and to the service's list. The service list is
	 * reshuffled only when hasSameOrder does not report it as already matching the activity's
	 * list, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		// Save current player state
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (service != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffle;
				if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffle);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved so that getShuffleMode returns this value on the next read, ahead of the
				// playlist's own field.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
			
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS differ only in their icon; both finish with the active tint, while
	 * OFF and unknown values use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeat) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service is updated through its setter and the playlist through its field, and both are
	 * persisted under REPEAT_MODE for getRepeatMode to read first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Save current player state
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
			
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Mirrors getShuffleMode: the stored preference wins, and because its default is OFF, the
	 * other fallbacks apply only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		
		result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (service != null) {
				result = service.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	/**
	 * An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}

		return result;
	}

	/**
	 * Joins title and the non-empty album, artist and year, wraps the result in the listening_to
	 * string, and appends the URI when the item allows sharing it. Example: title "Song", no
	 * album, artist "A", year "1999" gives "Song (A, 1999)". Without a title, only the URI is
	 * used. A null item still yields the listening_to format around an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			
			if (title != null && title.length() > 0) {
				text = title;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				
				// Append the URI for items that share it
				if (item.hasShareableUri()) {
					String streamText = item.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += streamText;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	/**
	 * The status text is stored even if the view cannot be found, so later comparisons and saved
	 * state still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Looked up lazily because these views come from the controls stub inflated in onCreate.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * False whenever the service or playlist is missing; otherwise it reflects whether the
	 * service's list is the same as this activity's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and only for this
	 * activity's list, so playback of another list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseMode = isPlaying && isPlayingCurrentPlaylist();
            
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseMode) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
            
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseMode) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds an expander carrying path, type, modes and owner but no tracks, and stores its result
	 * as the manager's current playlist before starting the service. The service then receives the
	 * resource array ids, the file name and a request to save after expanding, and the refresh
	 * animation runs until an expanded or error broadcast stops it.
	 */
	private void expandPlaylist() {
		// Start Expander service
		Intent expanderIntent = new Intent("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590155280_11b42aaec4_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1590155280_11b42aaec4/playlist_0";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1590155280_11b42aaec4_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590155280_11b42aaec4_track_files);
        expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590155280_11b42aaec4_track_titles);
        expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590155280_11b42aaec4_track_descriptions);
        expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590155280_11b42aaec4_track_types);
		expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1590155280_11b42aaec4_playlist.json");
		expanderIntent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshAnimation();
	}
	
	/**
	 * Moves the selection, then plays the adapter's item at that position. With no adapter, or no
	 * item at that position, nothing is sent to the service, although the playlist index has
	 * already moved. If the service is not yet bound, the same play intent is also used to bind,
	 * and the UI refreshes from onServiceConnected.
	 */
	private void playTrack(int itemPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemPosition);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = ((AudioListAdapter)adapter).getItem(itemPosition);
		}
		if (item == null) return;
		
		if (service != null) {
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setUserSelected(false);
			
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.example.dj_remix_dangdut.offline.extra.TRACK_INDEX", itemPosition);
			startService(intent);
			
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Service already bound so refresh playback UI
				refreshPlaybackUi();
			}
		}
	}
	
    /**
     * Analytics uses the localized title of this screen.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590155280_11b42aaec4_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
    
	/**
	 * The settings screen's grant is read from canWriteSettings rather than from resultCode. When
	 * granted, the stored set-as request continues into the storage permission step; when refused,
	 * the request is discarded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHANGE_WRITE_SETTING_PERMISSION:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					applySetAsWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
				
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
    /**
     * Pins share as an action with its icon, or removes it. The refresh item is kept only when the
     * playlist can be expanded, and a refresh animation requested before the menu existed starts
     * now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = false;
    	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null) {
	            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Refresh saves the scroll position before expanding so the rebuilt list returns to it.
	 * Shuffle items leave the result false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
	        case R.id.refresh:
	        	saveListState();
	        	expandPlaylist();
	        	
	        	// Android Analytics
	        	getAudioEventName();
				getActivityTitleForAnalytics();
	        	AnalyticsTracker.trackEvent("Audio", "Refresh", "Audioplayer_1590155280_11b42aaec4");
	        	result = true;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	result = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	result = true;
	        	}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	result = true;
	        	}
	        	break;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.share:
				String status = "";
				// A prepared service supplies the share text, with its current item's URI appended
				// when shareable. Otherwise the playlist's current item is used, and if neither
				// gives text, the default app name is used.
				if (service != null && service.isPrepared()) {
					String track = service.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, track);
					}
			        
					AudioItem serviceItem = service.getCurrentItem();
			        if (serviceItem != null && serviceItem.hasShareableUri()) {
			        	if (status.length() > 0) {
			        		status += " ";
			        	}
			        	track = serviceItem.uri;
			        	status += track;
			        }
				}
				else if (playlist != null) {
					AudioItem currentItem = null;
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							currentItem = playlist.getCurrentItem();
							status = buildNowPlayingText(currentItem);
						}
					}
				}
				
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AndromoUtils.getDefaultAppName(Audioplayer_1590155280_11b42aaec4.this, defaultAppIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);

				startActivity(intent);
				result = true;
				break;
			case R.id.stop:
				if (service != null) {
					Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The order here matters: the controls stub is inflated before any button lookup, saved state
	 * is restored before the playlist reload age is chosen, and the playlist is built or requested
	 * last so that refreshAdapter finds the list view ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audioplayer_1590155280_11b42aaec4_activity_title);
                
        // Inflate the Music Controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
        	vs.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated layout keeps its own root id instead of taking the stub's
        	// id.
        	vs.setInflatedId(View.NO_ID);
        	View inflated = vs.inflate();
        	if (inflated == null) {
        		vs.setVisibility(View.GONE);
        	}
        }
		
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Set prev button listener
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Set next button listener
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
	
		// Set shuffle indicator listener
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Set repeat indicator listener
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
				
        // Set up the track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows have a fixed size, which lets the list skip re-measuring itself when the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		if (defaultAppIndex == -1) {
    		defaultAppIndex = AndromoUtils.getDefaultAppIndex(this);
    	}
		
		// Keys match those written in onSaveInstanceState. The status text is pushed back into the
		// title view at once, before any service state arrives.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is requested from it, while a
		// non-expandable one is built synchronously from the four resource arrays. When the
		// manager is busy, its broadcast will deliver the list, so only the flags are recomputed
		// on a fresh start and the animation resumes if an expansion is running.
		if (!Audioplayer_1590155280_11b42aaec4_PlaylistManager.isLoadingOrExpanding(Audioplayer_1590155280_11b42aaec4.this)) {
			playlistExpandable = Playlist.isExpandable(Audioplayer_1590155280_11b42aaec4.this, R.array.Audioplayer_1590155280_11b42aaec4_track_types, R.array.Audioplayer_1590155280_11b42aaec4_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	long maxAge = 0;
	        	// Reload right away while track info is being shown or requested
	        	if (!showingTrackInfo && pendingTrackInfoItem == null) {
	        		// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	        		maxAge = 24 * 60 * 60 * 1000;
	        	}
	    		loadPlaylistIfStale(maxAge);
	        }
	        else {
	        	// Setup the Playlist
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1590155280_11b42aaec4.this);
	        	expander.path = "Audioplayer_1590155280_11b42aaec4/playlist_0";
	        	Playlist.PlaylistExpander loaded = expander.addTracks(Audioplayer_1590155280_11b42aaec4.this, R.array.Audioplayer_1590155280_11b42aaec4_track_files, R.array.Audioplayer_1590155280_11b42aaec4_track_titles, R.array.Audioplayer_1590155280_11b42aaec4_track_descriptions, R.array.Audioplayer_1590155280_11b42aaec4_track_types);
		        loaded.type = Playlist.Type.AUTOMATIC;
		        loaded.shuffleMode = getShuffleMode();
		        loaded.repeatMode = getRepeatMode();
		        loaded.ownerClassName = getClass().getName();
		        // The service is usually not bound yet at this point, so any auto-play in
		        // refreshAdapter waits for onServiceConnected.
		        playlist = loaded.build();
		        refreshAdapter();
	        }
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audioplayer_1590155280_11b42aaec4.this, R.array.Audioplayer_1590155280_11b42aaec4_track_types, R.array.Audioplayer_1590155280_11b42aaec4_track_files);
	        	needRefreshAction = playlistExpandable;
			}
			
	        if (Audioplayer_1590155280_11b42aaec4_PlaylistManager.isExpanding(Audioplayer_1590155280_11b42aaec4.this)) {
	        	startRefreshAnimation();
	        }
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Remember the display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// White acts as a marker telling applyToolbarColors to derive the colors from the toolbar
		// theme.
		applyToolbarColors(Color.WHITE);
	}
	
	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position. Auto-play starts only if the service is stopped, or paused on a different list, so
	 * a returning user's playback is not interrupted.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Audioplayer_1590155280_11b42aaec4.this, Audioplayer_1590155280_11b42aaec4.this, Audioplayer_1590155280_11b42aaec4.this, playlist, R.layout.audio_list_row_audioplayer_1590155280_11b42aaec4));
		}
		else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter)adapter).setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		if (playlist != null && service != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * For expandable lists, a manager that finished expanding is asked to expand again, and a
	 * saved list is reloaded if older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			
		    PlaylistStatus playlistStatus = Audioplayer_1590155280_11b42aaec4_PlaylistManager.readStatus(Audioplayer_1590155280_11b42aaec4.this);
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        }
	        else if (playlistStatus == PlaylistStatus.SAVED) {
		        // Start PlaylistManager to load playlist asynchronously if was saved
	        	loadPlaylistIfStale(24 * 60 * 60 * 1000);
	        }
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * Empty text shows nothing. The shared toast is created once with empty text, then updated and
     * reshown.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {    			
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }
    
    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which must happen before the service starts.
     */
    private void savePlaylist() {
	    Intent intent = new Intent("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.SAVE", null, Audioplayer_1590155280_11b42aaec4.this, Audioplayer_1590155280_11b42aaec4_PlaylistManager.class);
		intent.putExtra("com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", "Audioplayer_1590155280_11b42aaec4_playlist.json");
		Audioplayer_1590155280_11b42aaec4_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
	
	/**
	 * The dialog's scroll offset is captured only while the details dialog is showing and its view
	 * exists; otherwise the last stored offset stays unsaved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
            	trackInfoScrollY = scrollContainer.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist and an item at that
	 * position exist, that the item is not a live stream, and, for ringtones, that the device has
	 * telephony. Each failure shows its own toast. Only then does the ringtone service receive the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAs(int itemPosition, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				    			
					// Start SetRingtoneService service to update ringtone(s)
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dj_remix_dangdut.offline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Request codes 1 to 3 are the context menu group codes used as requests by
	 * applySetAsWithPermission, and each maps to its RingtoneManager type. The pending request is
	 * cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	        	// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission granted so set ringtone
	        		setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        
	        case 2: {
	        	// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission granted so set notification sound
	        		setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        
	        case 3: {
	        	// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission granted so set alarm sound
	        		setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Scroll position and player state are saved on every pause, so a later restoreListScroll
	 * finds the latest values.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListState();
		
		retainingInstance = false;
	}

    /**
     * Before API 23 there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
    	boolean result = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
     	}
    	return result;
    }
    
	/**
	 * Without a telephony manager the device is assumed to have telephony; otherwise any phone
	 * type other than NONE counts.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
    /**
     * Records the request, then either asks for storage permission (after an explanation dialog
     * when the platform suggests one) or, if already granted, performs the set-as at once. The
     * group code doubles as the permission request code, so onRequestPermissionsResult can map the
     * answer back to the right type.
     */
    private void applySetAsWithPermission(int type, int itemPosition) {
		permissionRequestCode = type;
		pendingItemIndex = itemPosition;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {  			
    			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
				            // The field still holds the group code at click time, because only the
				            // negative or cancel paths reset it.
				            ActivityCompat.requestPermissions(Audioplayer_1590155280_11b42aaec4.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
		    	
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				
				String explanation = getString(R.string.file_save_permission_request);
				showPermissionDialog(explanation, dialogListener, cancelListener);
		    } else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
		    }
		    
		    return;
		}
		
		// Permission previously granted so set ringtone
		switch (type) {
		case 1:
    		setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
    		setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
    		setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
    }
	
	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * Its result returns to onActivityResult under the write-settings request code.
	 */
	private void requestWriteSettingsPermission(int type, int itemPosition) {
		permissionRequestCode = type;
		pendingItemIndex = itemPosition;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTING_PERMISSION);
					
					break;
				default:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		
		String explanation = getString(R.string.write_settings_permission_request);
		showPermissionDialog(explanation, dialogListener, cancelListener);
	}
	
	/**
	 * OK and Cancel share one listener that tells them apart by button; back presses and outside
	 * taps go to the cancel listener. Both paths clear the pending request.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener);
		
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Accepts only RingtoneManager ringtone, notification or alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetAsLabel(int type) {
		String label = null;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row position, which
	 * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony,
	 * and the info entry only when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
		if (playlist == null || !playlist.isValidIndex(itemPosition)) return;
		
    	AudioItem item = playlist.getItem(itemPosition);
    	if (item != null) {
			contextMenu.setHeaderTitle(item.title);

			contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
    	}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
				
		if (showRingtoneOption && hasTelephony()) {
			contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position, and -1 is passed to the base class. Set-as groups check the
	 * write-settings grant before the storage permission, and every handled group returns true
	 * even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
		int itemPosition = menuItem.getItemId();
        if (itemPosition == -1) {
        	return super.onContextItemSelected(menuItem);
        }
        
        int groupId = menuItem.getGroupId();
		switch (groupId) {
	        case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						applySetAsWithPermission(1, itemPosition);
					}
					else {
						requestWriteSettingsPermission(1, itemPosition);
					}
				}
				result = true;
				break;
	        case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						applySetAsWithPermission(2, itemPosition);
					}
					else {
						requestWriteSettingsPermission(2, itemPosition);
					}
				}
				result = true;
				break;
	        case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						applySetAsWithPermission(3, itemPosition);
					}
					else {
						requestWriteSettingsPermission(3, itemPosition);
					}
				}
				result = true;
				break;
	        case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemPosition);
						if (item != null) {
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AndromoUtils.getDefaultAppName(Audioplayer_1590155280_11b42aaec4.this, defaultAppIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;
	        case 6:
	        	// Only the item is recorded here; onPrepareDialog for the wait dialog starts the
	        	// actual metadata request.
	        	if (playlist != null) {
	        		AudioItem item = this.playlist.getItem(itemPosition);
	        		if (item != null) {
	        			pendingTrackInfoItem = item;
	        			showDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
	        		}
	        	}
	        	result = true;
	        	break;
	        case 11:
	        	if (playlist != null) {
	        		AudioItem item = this.playlist.getItem(itemPosition);
	        		if (item != null) {
	        			// Only downloadable, non-live items are queued, with playback to follow
	        			// the download.
	        			if (item.isDownloadable() && !item.type.isLiveStream()) {
			    			// Play item after it is downloaded
	        				if (addToQueueAndPlay(item, itemPosition)) {
	        					// Android Analytics
	        					getAudioEventName();
	        					getActivityTitleForAnalytics();
	        					AnalyticsTracker.trackEvent("Audio", "Play", "Audioplayer_1590155280_11b42aaec4");
	        				}
	        			}
	        		}
	    		}
	        	result = true;
	        	break;
	        case 12:
	        	if (playlist != null) {
	        		AudioItem item = this.playlist.getItem(itemPosition);
	        		if (item != null) {
	        			if (item.isDownloadable() && !item.type.isLiveStream()) {
	        				// A bound cache service is called directly; otherwise the service is
	        				// started with a download intent that does not auto-play.
	        				if (audioCacheService != null) {
	    						audioCacheService.download(item.uri);
	        				}
	        				else {
	        					// Start service if not running
		        				Intent intent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.DOWNLOAD",
								        null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", item.uri);
				        		intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", false);
								startService(intent);
	        				}
	        			}
	        		}
	        	}
	        	result = true;
	        	break;
	        case 13:
	        	// Cancellation needs a bound cache service; without one the request is dropped.
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem item = this.playlist.getItem(itemPosition);
	        		if (item != null) {
        				audioCacheService.cancelDownload(item.uri);
	        		}
	        	}
	        	result = true;
	        	break;
	        case 14:
	        	itemPosition = menuItem.getItemId();
	        	playTrack(itemPosition);
	        	
	        	// Android Analytics
	        	getAudioEventName();
	        	getActivityTitleForAnalytics();
	        	AnalyticsTracker.trackEvent("Audio", "Play", "Audioplayer_1590155280_11b42aaec4");
	        	result = true;
	        	break;
	        case 15:
		        playTrack(itemPosition);
		        
		        // Android Analytics
		        getAudioEventName();
		        getActivityTitleForAnalytics();
		        AnalyticsTracker.trackEvent("Audio", "Play", "Audioplayer_1590155280_11b42aaec4");
		        result = true;
				break;
	        case 16:
	        	// Pause and stop apply only when the row is the current track of the list the
	        	// service is playing; otherwise they do nothing.
	        	if (service != null && playlist != null
	        			&& playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
		        	service.startPosition = 0;
		        	service.setUserSelected(false);
	        		Intent serviceIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(serviceIntent);
	        	}
	        	result = true;
	        	break;
	        case 17:
	        	if (service != null && playlist != null
	        			&& playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
	        		service.startPosition = 0;
		        	service.setUserSelected(false);
	        		Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(serviceIntent);
	        	}
	        	result = true;
	        	break;
	        case 18:
	        	if (service != null && playlist != null) {
	        		boolean updated = false;
	        		// For the playing row, the service seeks to 0 and the cached progress is
	        		// zeroed; for any other row, only the cached progress is zeroed, which needs
	        		// the cache service.
	        		if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
	        			// Reset the play position of the track that is currently selected
			        	service.startPosition = 0;
			        	service.setUserSelected(false);
			        	service.seekTo(0);
			        	if (audioCacheService != null) {
				    		String uri = playlist.getUri(itemPosition);
		        			audioCacheService.setItemProgress(uri, 0);
			        	}
		        		updated = true;
	        		}
	        		else if (audioCacheService != null) {
	        			String uri = playlist.getUri(itemPosition);
	        			audioCacheService.setItemProgress(uri, 0);
		        		updated = true;
	        		}
	        		
	        		if (updated) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	        		}
	        	}
	        	result = true;
	        	break;
	        case 19:
	        	// A bound cache service deletes directly; otherwise a delete intent starts the
	        	// service.
	        	if (playlist != null) {
	        		AudioItem item = this.playlist.getItem(itemPosition);
	        		if (item != null) {
	        			if (audioCacheService != null) {
							audioCacheService.deleteCacheItem(item.uri);
						}
						else {
		    				Intent intent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.DELETE",
								        null, getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", item.uri);
							startService(intent);
						}
	        		}
	        	}
	        	result = true;
	        	break;
	        default:
	        	return super.onContextItemSelected(menuItem);
		}
		
        return result;
	}
	
	/**
	 * The menu is created after onCreate, so an early request only raises the flag and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
    }
    
    /**
     * The pending-start flag is cleared even when there is no menu item, so a stopped refresh does
     * not restart when the menu appears.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }
	
	/**
	 * White means the text color is derived from the toolbar theme's contrast color; if the theme
	 * attribute is missing, the active color keeps its previous value. The inactive color starts
	 * equal to the active one and, when the theme exists, is derived from both. Shuffle and repeat
	 * get the inactive tint until their indicators are updated.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == Color.WHITE) {
			// Derive the text color from the toolbar theme
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				textColor = ThemeUtils.getContrastColor(themeColor);
				activeColor = textColor;
			}
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		
		// Inactive indicators use a color derived from the toolbar theme
    	int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
    	}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * A white swatch leaves the controls' background untouched; the title color still feeds
	 * applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bkgrdColor, int titleColor) {
		if (bkgrdColor != Color.WHITE) {
			toolbarColor = bkgrdColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}
	
	/**
	 * Check marks follow getShuffleMode and getRepeatMode, so they match the stored preferences
	 * rather than the menu's last tap.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int selectedModeId;
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				selectedModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(selectedModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
					
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int selectedModeId;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					selectedModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedModeId = R.id.repeat_mode_all;
					break;
				default:
					selectedModeId = R.id.repeat_mode_off;
				}

				MenuItem item = subMenu.findItem(selectedModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Returns the parent activity's class names array
	@Override
	public String[] getParentClassNamesArray() {
		// Lists the class names that count as parents of this screen, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Inflate the contentView
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * A metadata task still running is cancelled so its callback does not run against a destroyed
	 * activity.
	 */
	@Override
    public void onDestroy() {
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
    	service = null;

		super.onDestroy();
	}

	/**
	 * Binds the playback service unless bound or already binding, binds the cache service, and
	 * registers the three receivers, which onStop unregisters and nulls. The final refresh runs
	 * before the binding completes, so it usually shows the disabled controls until
	 * onServiceConnected refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Connect to audio service if it's not already started
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			// The START action with player type 0 only establishes the connection; playback is
			// started separately through play intents.
			Intent audioIntent = new Intent("com.example.dj_remix_dangdut.offline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYER_TYPE", 0);
			this.bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE); 
		}
		if (!cacheBound) {
			bindService(new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Start getting broadcasts in onStart() and stop in onStop()
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dj_remix_dangdut.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dj_remix_dangdut.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dj_remix_dangdut.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dj_remix_dangdut.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dj_remix_dangdut.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
	
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dj_remix_dangdut.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dj_remix_dangdut.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync, and unbinds. onServiceDisconnected is not called for an explicit unbind, so the
	 * bound flags are cleared here.
	 */
	@Override
    public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audioplayer_1590155280_11b42aaec4_PlaylistManager.isSavingOrExpanding(Audioplayer_1590155280_11b42aaec4.this)) {
			savePlaylist();
		}
				
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// Detach our existing connection.
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * A delayed ad load refills the same content ad container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	// Whether the cached file with the given name exists on disk
	private boolean isCachedFileAvailable(String fileName) {
		// Null or empty names count as missing; other names are resolved inside the cache
		// service's directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Brings the cache status of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads everything through it.
		 */
		Audioplayer_1590155280_11b42aaec4 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean hasChanged = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean hasInternetAccess = NetworkChecker.hasInternetAccess();
				boolean hasOnlineAccess = NetworkChecker.hasOnlineAccess();
				
				if (activity.service != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
					// When another list is playing, items are compared with AudioItem.empty(), so
					// no item here counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							if (cacheItem.cached) {
								// Clear if no cache file exists
								if (!(hasInternetAccess && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									hasChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// Check if file was deleted
								if (hasInternetAccess && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
								hasChanged = true;
							}
							
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							if (hasOnlineAccess && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								// Resume stranded queued downloads
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								// Clear stranded playing status
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
								hasChanged = true;
							}
						}

						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.service.isPlaying()) {
								if (activity.service.isStreaming()) {
								    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// status and does not count as a change.
								if (!activity.service.isPaused()) {
									continue;
								}
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
							}
							hasChanged = true;
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							if (cacheItem.cached) {
								// Clear if no cache file exists
								if (hasInternetAccess && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else {
								// Without the service, uncached items are touched only when marked
								// as downloaded.
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								// Check if file was deleted
								if (hasInternetAccess && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							
							hasChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return hasChanged;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * The list is repainted only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean)result;
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The details view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset. Cancelling the wait dialog cancels the running task and discards
	 * the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		
		switch (dialogId) {
		case DIALOG_TRACK_DETAILS:
			trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audioplayer_1590155280_11b42aaec4.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audioplayer_1590155280_11b42aaec4.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_WAIT_FOR_METADATA_REQUEST:
			// Create modal ProgressDialog and interrupt action on cancel
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel task
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Each metadata section, made of heading, divider and text, is shown only when its value is
	 * non-empty. The stored scroll offset is posted to the scroll view so it applies after layout.
	 * For the wait dialog, the matching metadata request starts here.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == DIALOG_TRACK_DETAILS) {
			if (showingTrackInfo && trackInfoView != null) {
				// Show metadata returned from server
		    	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (titleView != null) {
		    		String trackInfoTitle = Audioplayer_1590155280_11b42aaec4.this.trackInfoTitle;
		    		if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
		    			trackInfoTitle = getString(R.string.track_has_no_title);
		    		}
		    		titleView.setText(trackInfoTitle);
		    	}
		 
		    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	if (Audioplayer_1590155280_11b42aaec4.this.trackInfoArtist != null && Audioplayer_1590155280_11b42aaec4.this.trackInfoArtist.length() > 0) {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (artistLine != null) {
		    			artistLine.setVisibility(View.VISIBLE);
		    		}
		    		if (artistView != null) {
			    		artistView.setText(Audioplayer_1590155280_11b42aaec4.this.trackInfoArtist);
		    			artistView.setVisibility(View.VISIBLE);
			    	}
		    	}
				else {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.GONE);
		    		}
		    		if (artistLine != null) {
		    			artistLine.setVisibility(View.GONE);
		    		}
		    		if (artistView != null) {
			    		artistView.setVisibility(View.GONE);
			    	}
		    	}
				
		    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if (Audioplayer_1590155280_11b42aaec4.this.trackInfoAlbum != null && Audioplayer_1590155280_11b42aaec4.this.trackInfoAlbum.length() > 0) {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (albumLine != null) {
		    			albumLine.setVisibility(View.VISIBLE);
		    		}
		    		if (albumView != null) {
			    		albumView.setText(Audioplayer_1590155280_11b42aaec4.this.trackInfoAlbum);
			    		albumView.setVisibility(View.VISIBLE);
		    		}
		    	}
				else {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if (albumLine != null) {
		    			albumLine.setVisibility(View.GONE);
		    		}
		    		if (albumView != null) {
			    		albumView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (Audioplayer_1590155280_11b42aaec4.this.trackInfoYear != null && Audioplayer_1590155280_11b42aaec4.this.trackInfoYear.length() > 0) {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (yearLine != null) {
		    			yearLine.setVisibility(View.VISIBLE);
		    		}
		    		if (yearView != null) {
		    			yearView.setText(Audioplayer_1590155280_11b42aaec4.this.trackInfoYear);
		    			yearView.setVisibility(View.VISIBLE);
		    		}
		    	}
				else {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if (yearLine != null) {
		    			yearLine.setVisibility(View.GONE);
		    		}
		    		if (yearView != null) {
			    		yearView.setVisibility(View.GONE);
		    		}
		    	}
				
		    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (Audioplayer_1590155280_11b42aaec4.this.trackInfoShoutcast != null && Audioplayer_1590155280_11b42aaec4.this.trackInfoShoutcast.length() > 0) {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastView != null) {
		    			shoutcastView.setText(Audioplayer_1590155280_11b42aaec4.this.trackInfoShoutcast);
		    			shoutcastView.setVisibility(View.VISIBLE);
		    		}
		    	}
				else {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if (shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.GONE);
		    		}
		    		if (shoutcastView != null) {
			    		shoutcastView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	if (Audioplayer_1590155280_11b42aaec4.this.trackInfoDescription != null && Audioplayer_1590155280_11b42aaec4.this.trackInfoDescription.length() > 0) {
		    		if (descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionLine != null) {
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionView != null) {
		    			descriptionView.setText(Audioplayer_1590155280_11b42aaec4.this.trackInfoDescription);
		    			descriptionView.setVisibility(View.VISIBLE);
				    	
				    	// Restore the saved scroll position
				    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (scrollView != null) {
				    		scrollView.post(new Runnable() { 
				    		    @Override 
				    		    public void run() { 
				    		    	scrollView.scrollTo(0, Audioplayer_1590155280_11b42aaec4.this.trackInfoScrollY);
				            	} 
				    		});
				    	}
		    		}
		    	}
				else {
		    		if (descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.GONE);
		    		}
		    		if (descriptionLine != null) {
		    			descriptionLine.setVisibility(View.GONE);
		    		}
		    		if (descriptionView != null) {
			    		descriptionView.setVisibility(View.GONE);
		    		}
		    	}
			}
		}
		else if (dialogId == DIALOG_WAIT_FOR_METADATA_REQUEST) {
			// With nothing pending, the dialog is removed in a posted runnable that runs after
			// this prepare call returns.
			final AudioItem item = pendingTrackInfoItem;
			if (pendingTrackInfoItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
						}
					});
				}
				return;
			}
		    
			// For live streams, a URI equal to lastBad7Html skips the request and opens the dialog
			// with an empty result.
			if (item.type.isLiveStream()) {
				if (!hasNewHtml(item.uri)) {
					showTrackInfo(item, AudioItemResult.empty());
				}
				else {
					// Remember item so we can reference it after user rotates device
					pendingTrackInfoItem = item;
					
					// Create new asynchronous task for new request
				    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
				    	@Override
					    public void onMetadataReady(AudioItemResult result) {
					    	showTrackInfo(item, result);
					    }
					});
					trackInfoTask = task;
					
					String[] params = { item.uri };
					task.execute(params);
				}
			}
			else {
		    	// Remember item so we can reference it after user rotates device
		    	pendingTrackInfoItem = item;
		        
		    	MetadataTask.Listener listener = new MetadataTask.Listener() {
		    		@Override
				    public void onMetadataReady(AudioItemResult result) {
				    	showTrackInfo(item, result);
				    }
		    	};
		    	
				// Asset paths are prefixed with the playlist folder when it is set. Example:
				// folder "music" and URI "a.mp3" open "music/a.mp3". If opening fails, the dialog
				// shows the item without metadata.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.trackInfoTask = task;
					
					boolean assetFailed = false;
					AssetFileDescriptor afd = null;
					try {
						String path = item.uri;
						String folderUri = playlist.folder;
						if (folderUri == null || "".equals(folderUri)) {
							// No folder so nothing to prepend to URI
						}
						else {
							path = folderUri + "/" + path;
						}

	    				afd = getAssets().openFd(path);
	    				task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						assetFailed = true;
						e.printStackTrace();
					}
					
					if (assetFailed) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
						    handler.post(new Runnable() {
						    	@Override
						    	public void run() {
						    		// Show the track info without metadata
						    		showTrackInfo(item, null);
						    	}
						    });
						}
					}
				}
				else {
					// Items that are neither live streams nor assets are read from their URI by
					// the URL task.
					UrlMetadataTask task = new UrlMetadataTask(listener);
					this.trackInfoTask = task; 
					
					String[] params = { item.uri };
					task.execute(params);
				}
			}
		}
	}
    
	/**
	 * Called from task callbacks, so the task state is cleared at once and all UI work is posted
	 * to the handler. A non-empty result appends the song title after a blank line (for example
	 * "Radio", blank line, "Song") and builds a status and listener summary. Without one, only the
	 * item's title and description are kept, and every other section is blanked.
	 */
	private void showTrackInfo(AudioItem item, final AudioItemResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		final AudioItem finalItem = item;
		if (handler != null) {
		    // Update the UI on the UI thread using post
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Cancel progress
					removeDialog(DIALOG_WAIT_FOR_METADATA_REQUEST);
					
					if (result != null && result != AudioItemResult.empty()) {
			    		String newline = System.getProperty("line.separator");
			    		trackInfoTitle = result.getSongTitle().length() > 0 ? finalItem.title + newline + newline + result.getSongTitle() : finalItem.title;
			    		String liveIndicator = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			    		StringBuilder sb = new StringBuilder()
			    			.append(liveIndicator)
			    			.append(newline)
			    			.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
			    			.append(newline)
			    			.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
			    			.append(newline)
			    			.append(getString(R.string.metadata_max_listeners, result.maxListeners))
			    			.append(newline)
			    			.append(getString(R.string.metadata_bitrate, result.bitrate));
				    	trackInfoShoutcast = sb.toString();
		    			trackInfoArtist = "";
		    			trackInfoAlbum = "";
		    			trackInfoYear = "";
		    			trackInfoDescription = finalItem.description;
		    			trackInfoScrollY = 0;
					}
					else {
						trackInfoTitle = finalItem.title;
			    		trackInfoShoutcast = "";
		    			trackInfoArtist = "";
		    			trackInfoAlbum = "";
		    			trackInfoYear = "";
		    			trackInfoDescription = finalItem.description;
		    			trackInfoScrollY = 0;
					}
						
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_DETAILS);
					
					hasNewHtml(finalItem.uri);
				}
			});
		}
	}
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    // Returns whether the given html differs from the last bad html
    private boolean hasNewHtml(String html) {
		// Null is never new; any other value is new unless it equals lastBad7Html.
		return html != null && !html.equals(lastBad7Html);
    }
    
    /**
     * Builds a play intent for the track position carrying playlist id, manager prefix and title,
     * plus a pending intent that reloads the playlist file, and hands the wrapped play intent to
     * the cache service to fire after the download. Two separate request codes keep the two
     * pending intents from matching each other. Returns false and shows a toast only when no play
     * pending intent is obtained.
     */
    private boolean addToQueueAndPlay(AudioItem item, int pos)
    {
        	int request = RequestCodes.next();
	    	Playlist p = playlist;
    		String title = item.title;
    		Intent intent = new Intent("com.example.dj_remix_dangdut.offline.audio.action.PLAY", null, this, AudioService.class);
    		intent.putExtra("com.example.dj_remix_dangdut.offline.extra.TRACK_INDEX", pos);
    		intent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYER_TYPE", 0);
    		if(p != null) intent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYLIST_ID", p.id);
    		intent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590155280_11b42aaec4_PlaylistManager.getPrefix());
    		if(title != null && !title.isEmpty())
    		{
    			intent.putExtra("com.example.dj_remix_dangdut.offline.extra.TITLE", title);
    		}
    		Intent reloadPlaylistIntent = Audioplayer_1590155280_11b42aaec4_PlaylistManager.createLoadIntent(this, "Audioplayer_1590155280_11b42aaec4_playlist.json");
    		PendingIntent reloadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0);
    		intent.putExtra("com.example.dj_remix_dangdut.offline.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPendingIntent);
    		PendingIntent playPendingIntent = PendingIntent.getService(this, request, intent, 0);
    		if(playPendingIntent != null)
    		{
	    		// Add to cache and start download
	    		if(audioCacheService != null)
	    		{
	    			audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
	    		}
	    		else
	    		{
				    Intent downloadIntent = new Intent("com.dorvarel.dj_remix_dangdut.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    downloadIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.FROM_URI", item.uri);
				    downloadIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY", true);
				    downloadIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(downloadIntent);
				}
	    		return true;
    		}
    		
   			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
   			return false;
    }
}
