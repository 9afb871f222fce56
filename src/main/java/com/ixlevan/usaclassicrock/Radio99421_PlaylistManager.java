/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * BROADCAST_RESPONSE_PREFIX. Every step writes a PlaylistStatus both to the volatile status field
 * and to private SharedPreferences under the key "STATUS", so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read progress from any ContextWrapper without holding the
 * service. The loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so
 * it must be set before they run, or they report ERROR_EXPANDING or ERROR_SAVING. Cancel intents
 * are caught in onStartCommand on the main thread, where they flag the current loader and expander
 * that the worker checks. AudioService is told when a playlist is loaded and when it is expanded.
 */
package com.ixlevan.usaclassicrock;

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

public class Radio99421_PlaylistManager extends IntentService {

  /**
   * Actions that onHandleIntent switches on; ACTION_CANCEL is also checked in onStartCommand
   * before the intent is queued.
   */
  private static final String ACTION_LOAD =
      "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
      "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND =
      "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL =
      "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.CANCEL";

  /**
   * Response actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
   * PLAYLIST_SAVED or ERROR.
   */
  private static final String BROADCAST_RESPONSE_PREFIX =
      "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.";
  
  public  static final String BROADCAST_RESPONSE_ERROR =
      BROADCAST_RESPONSE_PREFIX + "ERROR";

  public static final String EXTRA_FILENAME =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * A positive value rejects a saved playlist older than this many milliseconds. A missing extra
   * means one day, and zero turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private static final String PLAYLIST_MANAGER_PREFS = "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager";

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private static Playlist currentPlaylist;
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last status written to prefs. These fields are volatile because onStartCommand and
   * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load or save, and every expand, and kept here so onStartCommand and
   * onDestroy can cancel the one in progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND intents handled by this
   * instance report cancellation.
   */
  private volatile boolean cancelled;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  public Radio99421_PlaylistManager() {
    // Name given to the IntentService worker thread.
    super("Radio99421_PlaylistManager");
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  static Intent createLoadIntent(Context context, String filename) {
    // Puts a max age of 0, so loadPlaylist accepts a saved playlist of any age.
    return new Intent(ACTION_LOAD, null, context, Radio99421_PlaylistManager.class)
      .putExtra(EXTRA_FILENAME, filename)
      .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Returns the playlist only if the load was not cancelled or failed and passed the age check;
    // otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left
    // unchanged when the loader reports cancelled or failed without throwing.
    Playlist playlist = null;
    PlaylistStatus errorStatus = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before the load, so age is measured from when this request
        // began.
        final long started = System.currentTimeMillis();
        loader.load(Radio99421_PlaylistManager.this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // For example, with maxAgeMillis of 86400000 and a timestamp 90000000 ms before started,
          // age is over the limit and the result is STALE; a timestamp after started gives a
          // negative age, which is STALE too.
          final long age = started - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            errorStatus = PlaylistStatus.STALE;
          } else {
            playlist = loader.getPlaylist(Radio99421_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is a subclass of it.
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
    }
    // Success already wrote FRESH, so the status is written here only on the error paths.
    if (errorStatus != null) {
      setStatus(errorStatus);
    }

    return playlist;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  static PlaylistStatus getStatus(ContextWrapper context) {
      // Reads what putStatus last stored, which may come from an earlier run of the service; it
      // returns UNKNOWN when nothing was ever stored.
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs =
        context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains("STATUS")) {
        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return ret;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  public static String getActionPrefix() {
    // Leading part shared by every action and broadcast name above.
    return "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.";
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    // Static, so one playlist is shared by every instance of the service and by all callers.
    Radio99421_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast without
    // writing anything.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the given playlist and writes it. onDestroy does not cancel it while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(Radio99421_PlaylistManager.this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void setStatus(PlaylistStatus status) {
    // The field feeds broadcastError and the not-loaded broadcast; the prefs copy feeds the static
    // helpers.
    this.status = status;
    putStatus("STATUS", status);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_RESPONSE_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    // The filename extra carries the name passed in, so receivers can tell which save finished.
    broadcaster.sendBroadcast(intent);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void putStatus(String key, PlaylistStatus status) {
      final SharedPreferences prefs =
        getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString(key, status.name());
          // commit() writes to disk before it returns, so a getStatus call from another component
          // right afterward sees the new value.
          editor.commit();
        }
      }
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_RESPONSE_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, so receivers can tell which step failed.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  static boolean isExpanding(ContextWrapper context) {
    // Each of these checks reads the stored status, not the live field.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as saving as well.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate() {
    super.onCreate();
    // Made before any intent is handled; every broadcast method depends on it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onDestroy() {
    // Leaves a save in progress running, but cancels a pending or running load and expansion when
    // the service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time, in the order they arrived.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so observers see a load has begun even
        // if it fails at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a playlist that loaded before the cancel
          // was seen is not stored or announced as loaded.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_RESPONSE_PREFIX + "PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is set as current before the broadcast, so receivers that call
              // getCurrentPlaylist get the new one.
              setCurrentPlaylist(newPlaylist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(broadcast);
            }
          } else {
            // EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
            // if the loader failed without throwing.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_RESPONSE_PREFIX + "PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          final String playlistID = playlist.id;
          // Each ID should name a string array resource; a missing extra gives 0.
          final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the extra set to true and a filename that is not empty; a null filename
          // still passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander takes the playlist's id, name and four URLs, then builds a new
              // playlist from the four resource arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResourceID);
                final String[] titles = resources.getStringArray(titlesResourceID);
                final String[] descriptions = resources.getStringArray(descriptionsResourceID);
                final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                expander.filesUrl = playlist.filesUrl;
                expander.titlesUrl = playlist.titlesUrl;
                expander.descriptionsUrl = playlist.descriptionsUrl;
                expander.trackTypesUrl = playlist.trackTypesUrl;
                final Playlist tempPlaylist =
                  expander.expand(files, titles, descriptions, trackTypes).build();
                if (tempPlaylist != null) {
                  expandedPlaylist = tempPlaylist;
                }
              }
            }
          }

          // A cancel seen here takes priority over any expanded result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, before the current
            // playlist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_RESPONSE_PREFIX + "PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcast);
            }
            // Runs on the same worker thread after the expanded broadcast, moving the status
            // through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist stores SAVING again, or ERROR_SAVING if the playlist or filename is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a load or expansion already running
    // on the worker sees the flags. stopSelf() then ends the service, and the intent still goes on
    // to super.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
