package com.ixlevan.usaclassicrock;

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
 * Runs each request on IntentService's single worker thread, one at a time. The status is written
 * to shared preferences at each step, so other components can read it through the static is...()
 * checks without a service instance.
 */
public class Radio99432_PlaylistManager extends IntentService {
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio99432_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist(), so this intent loads the file
    // however old it is.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
    
  } // end of createLoadIntent()


  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences data = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    if((data != null) && (data.contains("STATUS")))
    {
      // valueOf() throws IllegalArgumentException for a stored name that is not a PlaylistStatus
      // constant, so renaming a constant breaks reading values already stored.
      playlistStatus = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;

  } // end of readStatus()


  private static final String PACKAGE_NAME = "com.ixlevan.usaclassicrock.Radio99432.PlaylistManager";
  /**
   * Returns the same string as ACTION_PREFIX, so names built from it match the action and
   * broadcast names here, e.g. prefix + "broadcast.PLAYLIST_LOADED".
   */
  public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }
  private static final String ACTION_PREFIX = PACKAGE_NAME + ".";

  // the extras use a prefix without the station name
  private static final String EXTRA_PREFIX = "com.ixlevan.usaclassicrock.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Every broadcast carries this category, and an IntentFilter matches only if it declares every
   * category on the intent, so receivers' filters must include DEFAULT.
   */
  private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private LocalBroadcastManager broadcaster;

  // default maximum age of a stored playlist: one day
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

  // keep track of the most recent playlist status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;
    // The field serves this instance. The stored copy is what readStatus() sees, so both must be
    // updated together.
    writeStatus("STATUS", newStatus);
    
  } // end of setStatus()


  private void writeStatus(final String key, final PlaylistStatus newStatus)
  {
    final SharedPreferences data = this.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    if(data != null)
    {
      final SharedPreferences.Editor editor = data.edit();
      if(editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit() writes synchronously, so the stored status is in place before the request's
        // next step runs.
        editor.commit();
      }
    }
    
  } // end of writeStatus()


  /**
   * Static, so the playlist outlives the service instance, which ends once its queue is empty.
   */
  private static Playlist currentPlaylist = null;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set on the main thread in onStartCommand() and read on the worker thread. Nothing here resets
   * it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;


  /**
   * Send the BROADCAST_PLAYLIST_SAVED broadcast
   * @param fileName   Name of the saved file.
   */
  private void broadcastSaved(final String fileName)
  {
    final Intent result = new Intent();
    result.setAction(BROADCAST_PLAYLIST_SAVED);
    result.addCategory(BROADCAST_CATEGORY);
    result.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(result);

  } // end of broadcastSaved()


  /**
   *  Send the BROADCAST_ERROR broadcast
   * @param filename   Name of a playlist file that could not be loaded or saved.
   * @param playlistId Playlist's ID.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent result = new Intent();
    result.setAction(BROADCAST_ERROR);
    result.addCategory(BROADCAST_CATEGORY);
    result.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      result.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(result);

  } // end of broadcastError()


  public Radio99432_PlaylistManager() {
    super("Radio99432_PlaylistManager");

  } // end of Radio99432_PlaylistManager()


  private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before opening, so time spent reading the file does not add to its age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Nothing is returned, and the status is left as the caller set it.
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed while reading
                }
                else {
                  final long loaded = loader.timestamp;
                  // Example: with maxAge 86,400,000 (one day), a file stamped 90,000,000 ms ago is
                  // too old and gives STALE. A stamp later than now counts as invalid too.
                  final boolean tooOld = ((now - loaded) > maxAge);
                  final boolean future = ((now - loaded) < 0);
                    // A maxAge of 0 or less skips both checks.
                    if ((maxAge <= 0) || (!future && !tooOld)) {
                      loadedPlaylist = loader.getPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                      AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return loadedPlaylist;

    } // end of loadPlaylist()


  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;

  } // end of getCurrentPlaylist()


  static void setCurrentPlaylist(final Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;

  } // end of setCurrentPlaylist()


  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // A null or empty file name is reported as ERROR_SAVING without writing anything.
    if((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          broadcastSaved(filename);
        }
        catch(final IOException e)
        {
          e.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);

          broadcastError(filename, null);
        }
      }
    }
  } // end of savePlaylist()


  static boolean isExpanding(final ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);

  } // end of isExpanding()


  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

  } // end of isLoadingOrExpanding()


  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

  } // end of isSavingOrExpanding()


  @Override
  public void onCreate() {
    super.onCreate();
    // set up for broadcasting completion
    broadcaster = LocalBroadcastManager.getInstance(this);

  } // end of onCreate()


  @Override
  public void onDestroy() {
    // clean up data
    if(status != PlaylistStatus.SAVING)
    {
      if((loader != null) && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();

  } // end of onDestroy()


  @SuppressWarnings("deprecation")
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    boolean broadcastToSend = false;
    String resultBroadcast = null;

    if(intent != null)
    {
      final String action = intent.getAction();

      // LOADING is stored before the checks, so isLoadingOrExpanding() is true for the whole
      // request, including an invalid one.
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        // Extract the request parameters
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit (86,400,000 ms). createLoadIntent() always passes
        // 0 instead.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MS);

        final boolean validPlaylist = (filename != null) && (!"".equals(filename));
        if(!validPlaylist)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
        else
        {
          // Load the playlist
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

          // Cancellation wins over a successful load: the loaded playlist is dropped and
          // currentPlaylist keeps its old value.
          if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if(loadedPlaylist != null)
          {
            currentPlaylist = loadedPlaylist;
            broadcastToSend = true;
            resultBroadcast = BROADCAST_PLAYLIST_LOADED;
          }
          else
          {
            // The receiver gets the status that explains why: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader failed or was cancelled.
            broadcastToSend =  true;
            resultBroadcast = BROADCAST_PLAYLIST_NOT_LOADED;
          }
        }

      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // load from existing playlist
        final Playlist playlist = currentPlaylist;
        if(playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
        else
        {
          Playlist expandedPlaylist = null;
          final String playlistId = playlist.id;

          // extract the parameters from the Intent:
          // resource IDs of the track files, titles, descriptions and types
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // then read the remaining parameters
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test. If saving is requested, savePlaylist() then reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // First cancellation check, before the resources are read. The expander is checked again
          // after the build.
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            final Resources resources = getResources();
            if(resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if(expander != null)
              {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                // A local reference keeps the whole build on this expander, even if the field is
                // reassigned meanwhile.
                final Playlist.PlaylistExpander workingExpander = expander;
                workingExpander.description = playlist.description;
                workingExpander.homepage = playlist.homepage;
                workingExpander.category = playlist.category;
                workingExpander.author = playlist.author;
                expandedPlaylist = workingExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // check now whether or not we were cancelled
          if((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else if(expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the playlist that was expanded, before currentPlaylist is replaced
            // by the result.
            AudioService.onPlaylistExpanded(playlist);

            currentPlaylist = expandedPlaylist;
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(BROADCAST_CATEGORY);
            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(result);

            if(saveAfterExpanding)
            {
              // Runs after the EXPANDED broadcast. savePlaylist() then sets SAVING and SAVED or
              // ERROR_SAVING, so EXPANDED is not the status left stored.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // A null currentPlaylist makes savePlaylist() report ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // save the playlist
        savePlaylist(playlist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand()
      }
    }

    // Broadcast the result
    if(broadcastToSend)
    {
      // Only the two LOAD outcomes reach here; every other path has already broadcast.
      // broadcastToSend is set only inside the intent != null branch, so intent is non-null below.
      final Intent result = new Intent();
      result.setAction(resultBroadcast);
      result.addCategory(BROADCAST_CATEGORY);

      if(BROADCAST_PLAYLIST_LOADED.equals(resultBroadcast))
      {
        // extract request parameters  from the Intent:
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // send back the request parameters + the status of the request
        final Playlist loadedPlaylist = getCurrentPlaylist();
        if(loadedPlaylist != null)
        {
          result.putExtra(EXTRA_FILENAME, filename);
          result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        }
      }
      else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(resultBroadcast))
      {
        // extract request parameters  from the Intent:
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // send back the request parameters + the status of the request
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
      }
      broadcaster.sendBroadcast(result);
    }

  } // end of onHandleIntent()


  /**
   * The system calls this method when another component, such as an activity,
   * requests that the service be started, by calling startService(Intent).
   * Once it executes this method, the service is started and can run in the
   * background indefinitely. If you implement this, it is your responsibility
   * to stop the service when its work is done, by calling stopSelf() or
   * stopService(). If you only want to provide binding, you don't need to
   * implement this method.
   *
   * You should ensure that your service is secure by using the service of the
   * IntentService class, by providing a clear and simple set of intent filters
   * for your service's components. If you don't plan to allow other
   * applications to start your service, your declarations should include the
   * "android:exported" attribute and set it to false.
   *
   * Multiple requests to start the service result in multiple corresponding
   * calls to this method, only one request is needed to stop the service.
   *
   * @param intent  The Intent supplied to startService(Intent), as given.
   * @param flags   Additional data about this start request.
   * @param startId A unique integer representing this specific request to start.
   * @return The return value indicates what semantics the system should use
   *         for the service's current started state.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // process cancellation immediately
    if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      // onStartCommand() runs on the main thread before the intent is queued. Cancelling here
      // reaches work already running, instead of waiting behind it in the queue.
      cancelled = true;
      
      // cancel any operations
      if(loader != null)
      {
        // The state is set directly. The worker thread sees it through loader.isCancelled() after
        // open() returns.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(expander != null)
      {
        expander.cancel();
      }

      // and shut it down
      stopSelf();
    }

    // The CANCEL intent is still queued and reaches onHandleIntent(), which ignores it.
    return super.onStartCommand(intent, flags, startId);

  } // end of onStartCommand()

}
