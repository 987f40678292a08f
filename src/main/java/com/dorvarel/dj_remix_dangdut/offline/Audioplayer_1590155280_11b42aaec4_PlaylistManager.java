package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading, expanding and saving Playlists asynchronously and broadcasting many
 * messages about playlist loading and playlist saving.<br>
 *
 * How to use it? You must start this IntentService with an Intent with the proper Action and
 * extras. Some actions do not require extras and some do.
 */
public class Audioplayer_1590155280_11b42aaec4_PlaylistManager extends IntentService {

    // these are the actions that we accept
    private static final String ACTION_LOAD = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.LOAD";
    /**
     * The actions and extras below are matched by exact string equality, so senders and receivers
     * must use these constants rather than copies of the text.
     */
    private static final String ACTION_EXPAND = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.action.CANCEL";

    // these are the extras we accept in Intents
    static final String EXTRA_FILENAME = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.dj_remix_dangdut.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.broadcast.ERROR";

    private static final String PREF_FILE = "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and the GUI can read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and never cleared here, so later load and expand
     * intents in this instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /*
     * Creates a new Intent to load a Playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590155280_11b42aaec4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero means any age. Without this extra, onHandleIntent applies its 86,400,000 ms (24
        // hour) default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved Playlist unless more than the specified amount of time has passed since it was
     * last saved. This method runs in the IntentService thread, not the GUI thread.
     *
     * @param playlistFilename the Playlist filename to be loaded, not the path
     * @param maxAgeMillis     The maximum allowed age of the playlist to be loaded, in
     *                         milliseconds, zero for any age.
     * @return The Playlist that was loaded, null if it could not be found or too old.
     */
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, playlistFilename);
                // If the loader was cancelled or failed, this returns null and leaves
                // the status as the caller set it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    final long ageMillis = now - playlistLoader.timestamp;
                    // Stale when old or dated in the future. With maxAgeMillis 86,400,000, a
                    // playlist saved 25 hours ago has ageMillis 90,000,000 and is rejected. A
                    // negative age is also rejected. The check is skipped when maxAgeMillis is 0.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a Playlist.
     *
     * @param playlist         The Playlist to save.
     * @param playlistFilename The Playlist filename to be saved, not the path.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // A null or empty name is reported as ERROR_SAVING. With a null name the error broadcast
        // carries no filename.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy and CANCEL act on this save loader.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    // Persists the PlaylistStatus so it can be read directly in the GUI, even from within an
    // activity.
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read status.name() after this
        // returns.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so a GUI call to readStatus made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks reading a previously stored value.
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * @return true if the status of the most recent PlaylistManager work was Expanding. This value
     * is persisted to disk when it changes so this can be called directly in the GUI thread like
     * from within an activity.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the status of the most recent PlaylistManager work was Loading or Expanding.
     * This value is persisted to disk when it changes so this can be called directly in the GUI
     * thread like from within an activity.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the status of the most recent PlaylistManager work was Saving or Expanding.
     * This value is persisted to disk when it changes so this can be called directly in the GUI
     * thread like from within an activity.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return The most recently loaded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the prefix for this class
     */
    public static String getPrefix() {
        // This matches the start of the action, broadcast and preference names, but not the
        // extras, which use a different prefix.
        return "com.example.dj_remix_dangdut.offline.Audioplayer_1590155280_11b42aaec4.PlaylistManager.";
    }

    public Audioplayer_1590155280_11b42aaec4_PlaylistManager() {
        super("Audioplayer_1590155280_11b42aaec4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any intent is handled, and every broadcast helper depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop an unfinished load or save, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions. This runs in a separate thread so it cannot
     * access the activity or GUI directly; results are sent as local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true from the moment work starts.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default only applies when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                // A load counts as cancelled if the service flag, the loader or an expander left
                // from an earlier EXPAND in this instance is cancelled.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
                    } else {
                        broadcastPlaylistNotLoaded(playlistFilename);
                    }
                } else {
                    // This overrides whatever status loadPlaylist stored, including FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so later changes to currentPlaylist don't
                // affect this expansion.
                final Playlist fromPlaylist = currentPlaylist;
                if (fromPlaylist == null) {
                    // nothing has been loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String fromPlaylistId = fromPlaylist.id;
                // All four resource ids are required. The default 0 is not a valid resource id,
                // and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist toPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else if (fromPlaylist != null) {
                    final Resources res = getResources(); // this is for getting the expanded playlist
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.sourceUrl = fromPlaylist.sourceUrl;
                            playlistExpander.sourceDir = fromPlaylist.sourceDir;
                            playlistExpander.sourceType = fromPlaylist.sourceType;
                            playlistExpander.sourceExtra = fromPlaylist.sourceExtra;
                            toPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expansion cancelled during build is reported as cancelled and is neither
                // broadcast nor saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylistId);
                    return;
                }
                if (toPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while broadcastPlaylistExpanded
                    // makes the expanded one current. The save runs after the broadcast, so
                    // receivers see the expansion before the save's status.
                    AudioService.onPlaylistExpanded(fromPlaylist);
                    broadcastPlaylistExpanded(toPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(toPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, fromPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist ends as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignored here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status name tells receivers which step failed. Filename and id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only when a load is broadcast, so a cancelled load leaves it
            // unchanged.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as current only when it is broadcast.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }
}
