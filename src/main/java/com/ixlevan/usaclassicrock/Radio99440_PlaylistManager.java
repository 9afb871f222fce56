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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is also written to SharedPreferences, so other components can read it with
 * readStatus. Results go out as local broadcasts.
 */
public class Radio99440_PlaylistManager extends IntentService {
    /**
     * Actions handled by this service. They share the prefix returned by getActionPrefix()
     */
    private static final String PLAYLIST_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String PLAYLIST_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** Broadcast intents */
    private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Defaults for loading a playlist
    private static final long LOAD_PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    // Intent extras
    private static final String EXTRA_FILENAME =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Prefs names for saved state */
    private static final String PREFS_STATE = "com.ixlevan.usaclassicrock.Radio99440.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // The current playlist. Set after loading from file or expanding
    private static Playlist currentPlaylist;

    /** Current status of loading, expanding or saving playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Radio99440_PlaylistManager() {
        super("Radio99440_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up anything initialized during intent processing
        // We don't have to do anything if it's saving the playlist
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning()
                    || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so this flag is set at once rather
            // than after the current job ends. It stays set for the life of this instance, so any
            // later LOAD or EXPAND handled by it reports a cancellation.
            if (Radio99440_PlaylistManager.PLAYLIST_ACTION_CANCEL.equals(action)) {
                // Flag that we're cancelled in case this is processed before other intents. Set
                // cancel info for playlist loader and expander. The processing of the intents
                // checks this info, marks itself as cancelled and broadcasts error messages
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL is still passed to super and queued. onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handles each queued intent on the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // What to do?
            if (Radio99440_PlaylistManager.PLAYLIST_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(
                        Radio99440_PlaylistManager.EXTRA_FILENAME);
                // buildLoadIntent passes 0, which turns the age check off. Without the extra, the
                // 24-hour default applies.
                long maxAgeMillisecs = intent.getLongExtra(
                        Radio99440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Radio99440_PlaylistManager.LOAD_PLAYLIST_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // No filename or it's empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                // Return if cancelled
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Set stored playlist and broadcast result
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Radio99440_PlaylistManager.PLAYLIST_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        Radio99440_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Radio99440_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastIntent.putExtra(Radio99440_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else  {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING if the loader reported an error without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio99440_PlaylistManager.PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio99440_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Radio99440_PlaylistManager.EXTRA_FILENAME,
                            filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (Radio99440_PlaylistManager.PLAYLIST_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = null;
                Playlist newPlaylist = null;
                String playlistId = null;
                String saveAsFilename = "";
                int trackFilesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;

                // Must have current playlist to expand
                originalPlaylist = Radio99440_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                trackFilesResId = intent.getIntExtra(
                        Radio99440_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(
                        Radio99440_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(
                        Radio99440_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(
                        Radio99440_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                saveAsFilename = intent.getStringExtra(
                        Radio99440_PlaylistManager.EXTRA_FILENAME);
                // Saving also needs the extra flag. savePlaylist rejects a null or empty filename
                // with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(saveAsFilename)
                        && intent.getBooleanExtra(
                                Radio99440_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false));

                // If cancel notification was processed already, report cancelled status and
                // skip expanding
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                // Expand
                else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            String[] trackInfoFilenames =
                                    resources.getStringArray(trackFilesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the original so the expanded playlist keeps
                            // its description, author, image and category.
                            expander.description = originalPlaylist.description;
                            expander.author = originalPlaylist.author;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.category = originalPlaylist.category;
                            newPlaylist = expander.expand(trackInfoFilenames,
                                    titles, descriptions, trackTypes).build();
                        }
                        }
                }

                // Return if cancelled in case cancel notification arrived before PlaylistExpander
                // was constructed and/or while it was running
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Broadcast playlist expanded message
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist, and this happens before the
                    // current playlist is replaced.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio99440_PlaylistManager.PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replace the playlist that was expanded with the new expanded playlist
                        Radio99440_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(
                                Radio99440_PlaylistManager.EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Save playlist
                    if (saveAfterExpanding) {
                        // This runs after the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        this.savePlaylist(newPlaylist, saveAsFilename);
                    }
                }
                else {
                    // Broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (Radio99440_PlaylistManager.PLAYLIST_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio99440_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        Radio99440_PlaylistManager.EXTRA_FILENAME);
                // This saves whatever playlist is current. If there is none, the result is
                // ERROR_SAVING and an error broadcast.
                this.savePlaylist(playlist, filename);
                return;
            } else if (Radio99440_PlaylistManager.PLAYLIST_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }


    //// PUBLIC API ////

    /**
     * Build an intent that loads the playlist from a saved file, whatever its age.
     * @param filename
     * The filename of any playlist assets file (e.g., "default.bin")
     * @return Intent Load intent for this service
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio99440_PlaylistManager.PLAYLIST_ACTION_LOAD, null,
                context, Radio99440_PlaylistManager.class);
        intent.putExtra(Radio99440_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so a file of any age is accepted.
        intent.putExtra(Radio99440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is missing, or when it is
     * too old, and sets the status to match. The new loader is stored in the field so CANCEL and
     * onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The time is taken before opening, so the time spent opening does not count toward
            // the age.
            long nowMillisecs = System.currentTimeMillis();
            // Create and load PlaylistLoader
            playlistFile.load(this, filename);
            // The status stays LOADING here. The caller checks for cancellation and otherwise
            // broadcasts NOT_LOADED.
            if (playlistFile.isCancelled()
                    || playlistFile.isFailed()) {
                return playlist;
            }
            // Get age
            long ageMillisecs = nowMillisecs - playlistFile.timestamp;
            // Check total age if requested
            if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                // Don't load the playlist from the file
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Get playlist
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller stores the playlist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Return the last status saved in SharedPreferences
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                Radio99440_PlaylistManager.PREFS_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio99440_PlaylistManager.PREFS_STATUS)) {
                String statusString = prefs.getString(
                        Radio99440_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Prefix for all actions and broadcasts of PlaylistManager intents
     * @return String Action prefix for all PlaylistManager Intents
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.";
    }

    /**
     * Get current playlist
     * @return Playlist Returns playlist currently stored locally
     */
    static Playlist getCurrentPlaylist() {
        return Radio99440_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns true if Status set to Expanding
     * @param wrapper Context to use for getting SharedPreferences
     * @return boolean True if expanding
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // This reads the persisted value, not the service field, so it works without a service
        // instance. A value written before the process ended is still returned.
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if Status set to Loading or Expanding
     * @param wrapper Context to use for getting SharedPreferences
     * @return boolean True if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if Status set to Saving or Expanding
     * @param wrapper Context to use for getting SharedPreferences
     * @return boolean True if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set currentPlaylist field
     * @param playlist Playlist to use as current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio99440_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a file
     * @param playlist Playlist to save
     * @param filename Name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Cancel with error if no payload to write
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Create PlaylistLoader to do the actual file writing
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader while the status is SAVING means onDestroy will not cancel it.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            // Quietly cancel
            return;
        }
        // Write playlist and broadcast saved playlist filename and status
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set status to different value and save in SharedPreferences
     * @param status PlaylistStatus status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so prefs readers see the new status
        // once this returns.
        this.saveStatus(Radio99440_PlaylistManager.PREFS_STATUS, status);
    }

    /**
     * Broadcast a saved filename
     * @param filename Name of the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio99440_PlaylistManager.PLAYLIST_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio99440_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save PlaylistStatus to preference
     * @param key Identifier for preference
     * @param status Status to save in preference
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Radio99440_PlaylistManager.PREFS_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error messages. Filename or playlistId can be null
     * @param filename String Filename to send in broadcast
     * @param playlistId String Id of playlist to send in intent. Depends on what's available
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio99440_PlaylistManager.PLAYLIST_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(Radio99440_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio99440_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio99440_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
