/*
 * Runs playlist work on the IntentService worker thread. A LOAD request reads a playlist file
 * through a PlaylistLoader. An EXPAND request builds a new playlist from the current one plus four
 * string-array resources, and can save it afterwards. A SAVE request writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * which the static is-helpers read back, and each outcome is announced by a local broadcast.
 * CANCEL arrives through onStartCommand on the main thread and flags the loader and expander held
 * in volatile fields, so the worker sees it.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass that loads, expands and saves playlists.
 * <p>The LOAD, EXPAND and SAVE actions are handled in {@link #onHandleIntent(Intent)}; CANCEL is
 * handled in {@link #onStartCommand(Intent, int, int)}.
 * <p>Results are reported through local broadcasts and the current status is kept in the
 * shared preferences, so clients can query it with the static helpers of this class.
 */
public class Radio99447_PlaylistManager extends IntentService 
{
  /**
   * Static, so it is shared by every instance and by clients. It is set after a successful LOAD or
   * EXPAND, or through setCurrentPlaylist. It is the base for EXPAND and the source for SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy read and write them on the main
   * thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the status. setStatus keeps it equal to the preferences entry, and
   * broadcastError and the PLAYLIST_NOT_LOADED broadcast read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared. For the rest of this instance's life, a later LOAD is
   * reported as cancelled and a later EXPAND stops before expanding.
   */
  private volatile boolean cancelRequested;
  
  /**
   * Assigned in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  public Radio99447_PlaylistManager() 
  {
    // IntentService uses this name for its worker thread.
    super("Radio99447_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent. A max age of 0 makes loadPlaylist accept the file however old
   * it is, whereas an intent without that extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent result = new Intent("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.LOAD", null, context, Radio99447_PlaylistManager.class);
    result.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    // load the playlist regardless of its age
    result.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }

  /**
   * Returns null when the load is cancelled or failed, when the file is too old, or on an I/O
   * error. The loader is stored in the field so a CANCEL can flag it mid-load. Example: with
   * maxAgeMillisecs 86400000 and a file stamped 90000000 ms before now, age is 90000000, which is
   * over the limit, so the status becomes STALE and null is returned. On success the status
   * becomes FRESH and AudioService is told.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      PlaylistStatus newStatus = null;
      try
      {
        // The time is taken before loading, so the time spent loading does not count toward the
        // file's age.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        // When the loader is cancelled or failed without an exception, no status is set here. The
        // status stays LOADING, and the caller reports the outcome.
        if(!loader.isCancelled() && !loader.isFailed())
        {
          long age = currentTime - loader.timestamp;
          // A zero or negative limit accepts any age. Otherwise the age must lie between 0 and the
          // limit, so a timestamp later than currentTime (a negative age) also counts as stale.
          if(maxAgeMillisecs <= 0) // we don't care how old it is
            result = loader.getPlaylist(this);
          else if(age >= 0  && age <= maxAgeMillisecs)
            result = loader.getPlaylist(this);
          else
          {
            // the file exists but is older than we want
            newStatus = PlaylistStatus.STALE;
            setStatus(newStatus);
            return result; 
          }
          newStatus = PlaylistStatus.FRESH;
          setStatus(newStatus);
          // notify the AudioService of the new playlist
          AudioService.onPlaylistLoaded(result);
        }
        return result;
      }
      catch(FileNotFoundException ex)
      {
        // A missing file gets its own status and is not logged, unlike other I/O errors.
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      
      // Reached only from the catch blocks, because every path through the try returns.
      setStatus(newStatus);
    }
    return result;
  }
  
  /**
   * Reads the status last written by storeStatus, so a client without a reference to the service
   * can still see it. Returns UNKNOWN if nothing has been stored yet. valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager", 
        Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS"))
      result = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return result;
  }
  
  public static String getActionPrefix() { return "com.ixlevan.usaclassicrock.Radio99447.PlaylistManager."; }
  
  static void setCurrentPlaylist(Playlist playlist) { Radio99447_PlaylistManager.currentPlaylist = playlist; }

  /**
   * On success it sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty filename,
   * or an IOException gives ERROR_SAVING and an ERROR broadcast. The loader field is replaced
   * while the status is SAVING, a state in which onDestroy leaves the loader alone.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null)
    {
      // nothing to do. this isn't supposed to happen
      return;
    }
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the field and the preference together, so code inside the service and the static
   * client helpers agree on the status.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intentBroadcast = new Intent();
    intentBroadcast.setAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intentBroadcast);
  }

  private void storeStatus(String property, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager", 
        Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(property, value.name());
        // commit writes synchronously on the worker thread, so the stored status is already
        // updated when any broadcast that follows is sent.
        editor.commit();
    }}
  }

  /**
   * The ERROR broadcast carries the current status name, which tells receivers the kind of failure
   * (for example CANCELLED_LOADING or ERROR_SAVING). Callers therefore set the status before
   * calling this. The filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intentBroadcast = new Intent();
    intentBroadcast.setAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.ERROR");
    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
      intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    if(playlistId != null)
      intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intentBroadcast);
  }
  
  // ---------------- members for use by this class's clients ---------------------
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus value = readStatus(contextWrapper);
    // EXPANDING counts as loading as well, so this is true while either a LOAD or an EXPAND is in
    // progress.
    return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus value = readStatus(contextWrapper);
    // EXPANDING counts too, since an EXPAND can finish by calling savePlaylist.
    return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
  }

  // --------------------------------- OVERRIDDEN -------------------------------------------
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast goes through it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Cancels pending or running work when the service stops. The loader is left alone while the
   * status is SAVING, so a save in progress is not flagged as cancelled.
   */
  @Override
  public void onDestroy() 
  {
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null)
        if(loader.isPending() || loader.isRunning())
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
      
    if(expander != null)
      if(expander.isRunning() || expander.isPending())
        expander.cancel();
    super.onDestroy();
  }
  
  /**
   * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
   * SAVE never overlap within an instance. Each branch first sets a busy status, then replaces it
   * with an outcome status and announces it.
   */
  @Override
  protected void onHandleIntent(Intent requestIntent)
  {
    if(requestIntent != null)
    {
      final String action = requestIntent.getAction();
      if("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = requestIntent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
        // Without this extra, a file older than 86400000 ms (one day) is treated as stale;
        // createLoadIntent passes 0 to turn the check off.
        final long maxAgeMillisecs = requestIntent.getLongExtra(
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if(filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked only after loadPlaylist returns, because CANCEL just flags the
        // loader. An expander cancelled earlier in this instance also makes this load report
        // CANCELLED_LOADING.
        if(cancelRequested || (loader != null && loader.isCancelled()) ||
           (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if(playlist != null)
        {
          if(playlist != null)
          {
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers can fetch the playlist with
            // getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
            intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intentBroadcast);
          }
        }
        else
        {
          // Sent when the file is stale, missing or unreadable, or when the load failed. The
          // STATUS extra tells which: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
          // failed without an exception.
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
          intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intentBroadcast);
        }
      }
      else if("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Read once into a local, so the whole expansion works from a single base playlist.
        final Playlist playlistBase = currentPlaylist;
        // if there is no playlistBase, we can't expand it
        if(playlistBase == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlistBase.id;
        // All four array resource ids must be supplied. The default 0 is not a valid resource id,
        // so getStringArray would throw Resources.NotFoundException.
        final int filesResId = requestIntent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = requestIntent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = requestIntent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = requestIntent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = requestIntent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
        
        // An empty filename turns saving off. A null filename does not, and savePlaylist then
        // reports ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename) ? false : 
          requestIntent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        if(cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistBase.id);
          return;
        }
        else
        {
          final Resources resources = getResources();
          if(resources != null)
          {
            // Kept in the field so that CANCEL or onDestroy can stop it while expand runs.
            expander = new Playlist.PlaylistExpander(playlistBase.id, playlistBase.name);
            // ------------------------- expanding happens here ----------------------------
            if(expander == null)
              playlist = null;
            else
            {
              final String[] filenames = resources.getStringArray(filesResId);
              final String[] trackTitles = resources.getStringArray(titlesResId);
              final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The metadata is copied from the base; only the track arrays come from resources.
              expander.description = playlistBase.description;
              expander.source = playlistBase.source;
              expander.category = playlistBase.category;
              expander.version = playlistBase.version;
              playlist = expander.expand(filenames, trackTitles, trackDescriptions, trackTypes).build();
            }
          }
        }
        // the expander may have been cancelled meanwhile
        if(expander != null)
        {
          // Checked even when expand returned a playlist, so a cancel takes precedence over a
          // successful expansion.
          if(expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
              
        if(playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else
        {
          setStatus(PlaylistStatus.EXPANDED);
          // notify the AudioService that the playlist was expanded
          AudioService.onPlaylistExpanded(playlistBase);
          if(playlist != null)
          {
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // first store static memory
            setCurrentPlaylist(playlist);
            intentBroadcast.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intentBroadcast);
          }
          // persist the expanded playlist
          if(saveAfterExpanding)
            savePlaylist(playlist, filename);
       }
      }
      else if("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.SAVE".equals(action))
      {
        // The status is also set inside savePlaylist. SAVE always uses the static current
        // playlist, so it fails with ERROR_SAVING when no playlist has been loaded or expanded.
        setStatus(PlaylistStatus.SAVING);
        String filename = requestIntent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else if("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
   * expander that is already running. The CANCEL intent is still passed to super and queued, and
   * onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelRequested = true;
        if(loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null)
          expander.cancel();
        // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
        // checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
