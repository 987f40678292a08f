/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * last loaded or expanded playlist in a static field, and reports each outcome through local
 * broadcasts. Every state change goes through setStatus, which records it both in a field and in
 * private shared preferences, so the static helpers such as isLoading can answer from any context
 * without a handle on the service. LOAD reads a file and may reject it as stale. EXPAND builds a
 * larger playlist from the current one plus string-array resources and can chain into a save. SAVE
 * writes the current playlist. A CANCEL intent is caught in onStartCommand before queuing and
 * flags the in-flight file or expander, so the worker reports a cancelled status.
 */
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

public class Audioplayer_1590155282_52e6244886_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives service instances and is shared with callers of setCurrentPlaylist and
   * getCurrentPlaylist; EXPAND and SAVE read it, while LOAD and a successful EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * sets and reads these fields; the main thread uses them to cancel whichever file or expander is
   * in flight.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared, so once true, every later LOAD, and every later
   * EXPAND with a current playlist, handled by this instance ends cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1590155282_52e6244886_PlaylistManager()
  {
    super("Audioplayer_1590155282_52e6244886_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for this service; the max age of 0 turns off the staleness check in
   * loadPlaylist, whereas an intent without this extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent retval = new Intent("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.LOAD", null, context, Audioplayer_1590155282_52e6244886_PlaylistManager.class);
    retval.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", filename);
    retval.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return retval;
  }
  
  /**
   * Opens the file, checks its age and parses it, returning null unless it was read.
   * FileNotFoundException sets NOT_FOUND and other IOExceptions set ERROR_LOADING; if the file
   * reports its own error or cancel, this method leaves status unchanged and returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist retval = null;
    
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        // Taken before open, so the age excludes time spent opening the file.
        long nowMilliSecs = System.currentTimeMillis();
        this.playlistFile.open(this, filename);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasError()))
        {
          // A negative age means timestamp is in the future. With a positive max age, that also
          // counts as stale.
          long fileAgeMillisSecs = nowMilliSecs - this.playlistFile.timestamp;
          // a max age of zero or less never makes the file stale
          if ((maxAgeMilliSecs > 0L) && ((fileAgeMillisSecs < 0L) || (fileAgeMillisSecs > maxAgeMilliSecs)))
          {
            // With a one-day max age of 86,400,000 ms, a file stamped two days ago has an age of
            // 172,800,000, so it is STALE and null is returned without reading it.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            retval = this.playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent decides whether the load counts as
            // cancelled.
            AudioService.onPlaylistLoaded(retval);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retval;
  }
  
  /**
   * Reads the last status written by setStatus, so it reflects the most recent step of any
   * instance, and gives UNKNOWN if nothing was stored; valueOf parses only texts produced by
   * PlaylistStatus.name() and throws on others.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }
  
  /**
   * Returns the same preferences file name that readStatus and putStatusPref use, so callers can
   * open that file.
   */
  public static String getPreferencesName()
  {
    return "com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Ends in one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING when the playlist
   * is null, the filename is null or empty, or save throws IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below, which every other route falls through to.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void putStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences settings = getSharedPreferences("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the calling thread, so the status is stored before the
        // next step or broadcast.
        editor.commit();
      }
    }
  }
  
  /**
   * The single place where status changes: the field feeds broadcast extras and onDestroy, and the
   * preference feeds readStatus and the static is-checks.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPref("STATUS", status);
  }
  
  /**
   * Sends the current status as text on the ERROR action, attaching filename and playlist id only
   * when they are non-null; receivers must read the STATUS extra to tell which failure it was.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, since an expand may chain into a
    // save.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every broadcast path uses it; these broadcasts
    // reach only receivers in this app process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to run, and only a pending or running load is marked cancelled;
    // the expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
        this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // Intents run one at a time on the worker thread; unknown actions, including the CANCEL that
      // onStartCommand also queues, fall through and do nothing.
      String action = intent.getAction();
      if ("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to one day (86,400,000 ms); createLoadIntent always sends 0,
        // which disables the check.
        long maxAgeMilliSecs = intent.getLongExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Any cancel signal from the service flag, the file or the expander overrides the load
          // result, even if loadPlaylist already parsed the file and told AudioService.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Reached when loadPlaylist returned null; the STATUS extra then holds STALE,
            // NOT_FOUND or ERROR_LOADING, or still LOADING when the file reported an error without
            // throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // Null and empty filenames both land here without touching the file system.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the base partway
        // through.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null)
        {
          boolean saveAfterExpanding = false;
          Playlist playlist = null;
          String basePlaylistId = basePlaylist.id;
          // Missing resource ids default to 0, which names no resource, so getStringArray below
          // would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist later turns it into ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander starts from the base id and name, copies the base's metadata, then
              // takes the four resource arrays through addTracks before build yields the new
              // playlist.
              this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                this.playlistExpander.description = basePlaylist.description;
                this.playlistExpander.artwork = basePlaylist.artwork;
                this.playlistExpander.author = basePlaylist.author;
                this.playlistExpander.category = basePlaylist.category;
                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancel arriving during build reports
          // CANCELLED_EXPANDING even if a playlist was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(basePlaylist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the base as currentPlaylist before the broadcast,
              // so receivers calling getCurrentPlaylist see it.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // The save runs in the same worker call, moving status from EXPANDED to SAVING and
              // then to SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          broadcastError(null, null);
        }
      }
      else if ("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.SAVE".equals(action))
      {
        // Set here as well as inside savePlaylist, so a null playlist or bad filename still passes
        // through SAVING before ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvarel.dj_remix_dangdut.offline.PlaylistManager.extra.FILENAME"));
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, not after queued work, so it can
    // interrupt the load or expand now on the worker.
    if ((intent != null) && ("com.dorvarel.dj_remix_dangdut.offline.Audioplayer_1590155282_52e6244886.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // The CANCEL intent is still handed to super below, which queues it, and onHandleIntent
      // ignores that action.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
