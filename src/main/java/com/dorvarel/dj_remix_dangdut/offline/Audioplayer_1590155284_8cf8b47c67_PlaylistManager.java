/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isLoading/isExpanding/isSaving helpers. A loaded or expanded playlist is
 * published in a static field that expand and save later read, so an expand or save request only
 * succeeds after a load or setCurrentPlaylist has supplied one. Cancel requests are intercepted on
 * the main thread in onStartCommand, which flags the running PlaylistFile or PlaylistExpander
 * before the queued work checks for cancellation.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1590155284_8cf8b47c67_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read or change state on the main thread while
     * onHandleIntent writes it on the worker thread; it always mirrors the last value passed to
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast goes through this LocalBroadcastManager, so results
     * reach receivers in this app process only.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the PlaylistFile for whichever load or save is running; onDestroy and onStartCommand
     * flag it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Common prefix for every action and broadcast name; getActionPrefix exposes it so receivers
     * can match on it.
     */
    private static final String ACTION_BASE = "com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155284_8cf8b47c67.PlaylistManager.";
    /**
     * Name of the preferences file that holds the single STATUS key.
     */
    private static final String PREFS_NAME = "com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155284_8cf8b47c67.PlaylistManager";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum accepted playlist age; a value of 0 turns the staleness check in loadPlaylist off,
     * and a load intent without this extra defaults to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.STATUS";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is shared with callers; it is replaced on a
     * successful load or expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives every remaining
     * request handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590155284_8cf8b47c67_PlaylistManager() {
        super("Audioplayer_1590155284_8cf8b47c67_PlaylistManager"); }

    /**
     * Passes a max age of 0, so a playlist loaded with this intent is accepted however old its
     * file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1590155284_8cf8b47c67_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent; }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the service has
     * handled any request.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status; }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, since an expand produces a new current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so an in-progress write is not marked cancelled; a
        // running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgePlaylist = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                // An empty or null filename fails at once; the error broadcast then carries no
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; }
                Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
                // Any of the three cancel signals wins even if a playlist was read, and
                // currentPlaylist is left unchanged.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                              || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; }
                Intent broadcast;
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the file reported an error without
                // throwing.
                if (playlist == null) {
                    (broadcast = new Intent()).setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return; }
                // playlist loaded and ready
                (broadcast = new Intent()).setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so a receiver can call getCurrentPlaylist as soon
                // as it hears of the load.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist;
                if ((basePlaylist = currentPlaylist) == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; }
                String playlistId = basePlaylist.id;
                // An absent id defaults to 0, which is not a valid resource id, so getStringArray
                // would throw; callers must supply all four ids.
                int   filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int    infosResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int     typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here; a null filename passes this check, but
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                            basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files  = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] infos  = res.getStringArray(infosResId);
                            String[] types  = res.getStringArray(typesResId);
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            expander.description = basePlaylist.description;
                            expander.artwork = basePlaylist.artwork;
                            // The new playlist keeps the base playlist's id, name, author,
                            // category, description and artwork, plus tracks built from the four
                            // parallel resource arrays.
                            playlist = expander.addTracks(files, titles, infos, types).build();
                        }
                    }
                }
                // Cancellation during addTracks or build is checked before any result is
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return; }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the base playlist, not the expanded one, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(basePlaylist);

                    Intent broadcast;
                    (broadcast = new Intent()).setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);

                    // Saving happens after the EXPANDED broadcast, so receivers see that first and
                    // then a SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename); }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId); }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error; the
     * reason is left in status instead of being returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            PlaylistStatus errorStatus;
            try {
                long timeWhenLoadingStartedMillisecs = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    // Example: loading starts at 1,000,000,000 with a timestamp of 913,600,000,
                    // giving an age of 86,400,000; with a one-day limit that is not greater than
                    // the limit, so the playlist counts as fresh.
                    long playlistAge = timeWhenLoadingStartedMillisecs - playlistStore.timestamp;
                    // A negative age, meaning the timestamp lies after the load start, is treated
                    // as stale as well.
                    if (maxAgePlaylist > 0 && (playlistAge < 0 || playlistAge > maxAgePlaylist)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // On success the method returns here; only the two exception paths reach the
                // setStatus call after the catch blocks.
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename each skip the write and fall
        // through to the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if ((playlistStore = new Playlist.PlaylistFile(playlist)) != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace(); } }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true; // cancellation request will be considered inside onHandleIntent()
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored preference in step; the field is what broadcasts report, and
     * the preference is what readStatus sees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast;
        (broadcast = new Intent()).setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast); }

    /**
     * The status extra is whatever setStatus last recorded, so callers must set the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;
        (broadcast = new Intent()).setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast); }

    private void putStatusPref(String pref, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(pref, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the next broadcast is sent.
                prefsEditor.commit(); } }
    }
}
