/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the shared current playlist in a static field, and reports results to in-process receivers
 * through LocalBroadcastManager. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences under the key STATUS, so the static helpers can read progress from
 * any context. A cancel intent is caught in onStartCommand on the main thread, where it flags the
 * service, cancels the active loader or expander and stops the service while a worker job may
 * still be running. Loading also notifies AudioService, and expanding can chain into a save of the
 * new playlist.
 */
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

public class Radio99438_PlaylistManager extends IntentService {

    //
    // Constants
    //
    private static final String ActionPrefix = "com.ixlevan.usaclassicrock.Radio99438.";

    /**
     * Name of the private SharedPreferences file holding the persisted status that getStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = ActionPrefix + "PlaylistManager";

    private static final String ACTION_LOAD = ActionPrefix + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ActionPrefix + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ActionPrefix + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ActionPrefix + "PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a base without the Radio99438 segment, so unlike the action and broadcast
     * names they do not start with getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usaclassicrock.PlaylistManager.extra.";
    /**
     * Every broadcast action is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = ActionPrefix + "PlaylistManager.broadcast.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist: one day
    private static final long LONG_INTERVAL_MILLISECS = 86400000L;

    //
    // Attributes
    //
    private static Playlist currentPlaylist;

    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError; other
     * components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and never reset, so once a cancel arrives every
     * later load or expand handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader and expander are kept so the main thread can cancel them; each new
     * job replaces them and nothing clears them afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio99438_PlaylistManager() {
        super("Radio99438_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the
     * saved playlist however old it is, whereas an intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99438_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the playlist only when the loader
     * neither failed nor was cancelled and its timestamp is within maxAgeMillisecs; otherwise it
     * returns null, usually after storing the reason as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
            try {
                // now is taken before loading, so the age measures the saved timestamp against the
                // moment the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Worked example: a file saved 2 hours earlier gives age 7,200,000, within the
                    // one-day limit of 86,400,000, so it is FRESH; a timestamp later than now
                    // gives a negative age and counts as STALE. A limit of 0 or less skips the
                    // check.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        failureStatus = PlaylistStatus.STALE;
                    }
                }
            }
            catch (FileNotFoundException ex) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // failureStatus stays UNKNOWN on success, and also when the loader reports cancelled
            // or failed without throwing; in that case the stored status remains LOADING.
            if (failureStatus != PlaylistStatus.UNKNOWN) {
                setStatus(failureStatus);
            }
        }
        return playlist;
    }

    //
    // For elsewhere
    //
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast names, letting receivers match every action this
     * service uses.
     */
    static public String getActionPrefix() {
        return ActionPrefix + "PlaylistManager.";
    }

    /**
     * Later EXPAND and SAVE intents operate on whatever playlist is stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, then broadcasts PLAYLIST_SAVED or
     * ERROR; the saving flag records whether a write was attempted, so a null playlist or a null
     * or empty filename still ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saving = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is stored before writing so onDestroy leaves this loader alone and
            // isSavingOrExpanding reports true during the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                saving = true;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        if (!saving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //
    // Status and broadcasts to client/[audio] service
    //
    private void setStatus(PlaylistStatus status) {
        // Field and persisted copy change together; broadcastError reads the field, so the status
        // must be set before calling it for the broadcast to carry the right value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports any failure or cancellation with the current status name; filename and playlistId
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // Lifecycle
    //
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; otherwise a pending or
        // running load is cancelled by setting its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled too before the base class shuts down the
        // worker.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    //
    // Commands
    //
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time; each branch stores a
        // status first so other components see the job has started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LONG_INTERVAL_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is discarded as CANCELLED_LOADING if this service was cancelled,
                    // the loader was cancelled, or an expander left from an earlier EXPAND job
                    // reports cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared playlist that EXPAND and
                                // SAVE intents work on.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // status here is the reason stored by loadPlaylist: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the shared playlist, and the old id is kept for
                // error reports.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent; the four string
                    // arrays are fetched by these ids.
                    int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty; a missing filename passes this test and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    boolean save = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this job started is reported at once and no
                    // expansion is attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the old playlist's id and name and copies its
                            // description, author, image URL and website, so the new playlist
                            // keeps them; expand() gets the four resource arrays and build()
                            // produces the result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] newFiles = res.getStringArray(newFilesResId);
                                String[] newTitles = res.getStringArray(newTitlesResId);
                                String[] newDescriptions = res.getStringArray(newDescriptionsResId);
                                String[] newTrackTypes = res.getStringArray(newTrackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.website = playlist.website;
                                newPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // status is the field set above, so this detects the early-cancel path.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled before expanding.
                    } else if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion snapshot; currentPlaylist
                            // switches to the new playlist only below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs in the same job, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // Reached when the expander reports cancelled after expand(), as when
                        // onStartCommand or onDestroy cancelled it mid-run; any built playlist is
                        // dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the service to stop, leading to onDestroy, which repeats the
                // cancellation; the cancel intent still goes to super and is queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
