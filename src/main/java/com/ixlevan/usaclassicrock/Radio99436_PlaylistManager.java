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
 * This service can load and save playlists, and can also expand the previously loaded playlist.
 */
public class Radio99436_PlaylistManager extends IntentService {

    /**
     * Also used as the SharedPreferences file name for the stored status. Renaming it makes
     * readStatus return UNKNOWN until the next setStatus.
     */
    private static final String CLASS_TAG =
        "com.ixlevan.usaclassicrock.Radio99436.PlaylistManager";

    // Prefix of the intent extras
    private static final String EXTRA_TAG =
        "com.ixlevan.usaclassicrock.PlaylistManager";

    /**
     * The status is stored as its enum name() and read back with valueOf. Renaming a
     * PlaylistStatus constant makes an older stored value throw IllegalArgumentException in
     * readStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    static final String ACTION_CANCEL =
        CLASS_TAG + ".action.CANCEL";

    static final String ACTION_LOAD =
        CLASS_TAG + ".action.LOAD";

    static final String ACTION_SAVE =
        CLASS_TAG + ".action.SAVE";

    static final String ACTION_EXPAND =
        CLASS_TAG + ".action.EXPAND";

    static final String BROADCAST_PLAYLIST_LOADED =
        CLASS_TAG + ".broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        CLASS_TAG + ".broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
        CLASS_TAG + ".broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
        CLASS_TAG + ".broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR =
        CLASS_TAG + ".broadcast.ERROR";

    static final String EXTRA_FILENAME =
        EXTRA_TAG + ".extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
        EXTRA_TAG + ".extra.FILES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
        EXTRA_TAG + ".extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_TAG + ".extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
        EXTRA_TAG + ".extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
        EXTRA_TAG + ".extra.STATUS";

    /**
     * Static, so it outlives a single service instance. Set by the LOAD and EXPAND handlers and by
     * setCurrentPlaylist; read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so that onStartCommand and onDestroy, on the main thread, can cancel a load
     * or save running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this instance. A
     * new instance starts with false.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor
     */
    public Radio99436_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio99436_PlaylistManager");
    }

    /**
     * Helper method to create an intent to load a playlist file.
     * @param ctx  The Context
     * @param filename  The playlist filename
     * @return  The intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
            Radio99436_PlaylistManager.ACTION_LOAD,
            null,
            ctx,
            Radio99436_PlaylistManager.class
            );
        intent.putExtra(
            Radio99436_PlaylistManager.EXTRA_FILENAME,
            filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms (24 hours).
        intent.putExtra(
            Radio99436_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0l);

        return intent;
    }

    /**
     * Load a playlist from its starting place.
     * @param filename The playlist filename
     * @param maxPlaylistAgeMilliSecs If the playlist is older than this,
     *      then return null. If this param is <=0, then the playlist
     *      age is not checked.
     * @return The playlist, or null on error
     */
    private Playlist loadPlaylist(String filename,
                                  long maxPlaylistAgeMilliSecs) {
        Playlist retval = null;
        try {

            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                // Taken before load(), so the time spent loading does not count toward the
                // playlist's age.
                final long nowMilliSecs = System.currentTimeMillis();
                // If the loader ends up cancelled or aborted, no status is set here: it stays
                // LOADING and null is returned.
                this.loader.load(
                    this,
                    filename);

                // Ensure that the loader was not cancelled,
                // and that it was not aborted
                if (!this.loader.isCancelled() &&
                        !this.loader.isFailed()) {

                    // Finished loading, but is it too old?
                    final long ageMilliSecs =
                        nowMilliSecs - this.loader.timestamp;
                    // A negative age (a timestamp in the future) also counts as stale. Example:
                    // with a max of 86400000, a timestamp 90000000 ms before now is stale and one
                    // 1000 ms ahead is stale too.
                    if (maxPlaylistAgeMilliSecs > 0 &&
                        (ageMilliSecs < 0 ||
                        ageMilliSecs > maxPlaylistAgeMilliSecs)) {
                        // playlist is stale
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = this.loader.getPlaylist(
                                this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not logged. The caller reports it through
            // BROADCAST_PLAYLIST_NOT_LOADED, carrying this status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retval;
    }

    /**
     * Read the loader status from preferences,
     * even in some past instantiation of this service.
     * Since this service uses persistent preferences shared
     * across instantiations, anyone can call this to
     * read the last status -- eg, you can check it
     * without binding to the service.
     * @param cw  The ContextWrapper, needed for preferences
     * @return The loader status from the last instantiation
     * of this service
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Returned when no status has ever been stored.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            cw.getSharedPreferences(
                Radio99436_PlaylistManager.CLASS_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                retval = PlaylistStatus.valueOf(
                    prefs.getString(
                                STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * @return The key prefix of this service.
     */
    public static String getPreferenceKeyPrefix() {
        // Same string as the preferences file name, followed by a dot.
        return CLASS_TAG + ".";
    }

    /**
     * @return the currentPlaylist. May be null if no
     * playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to determine whether the
     * playlist is currently expanding.
     * @param cw  The Context
     * @return  true if the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status =
            readStatus(cw);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the current status LOADING or EXPANDING?
     * @param cw  Convenience parameter so that the
     *      status can be read.
     * @return True if currently loading or expanding,
     * false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status =
            readStatus(cw);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the current status SAVING or EXPANDING?
     * @param cw Convenience parameter so that the
     *      status can be read.
     * @return True if currently saving or expanding,
     * false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status =
            readStatus(cw);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio99436_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a playlist file.
     * @param playlist The playlist to save
     * @param filename The filename to use
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
        // A null filename is simply left out of that broadcast.
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            // This is an error!
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(
                filename,
                null // no playlistId
            );
        } else {

            // save the playlist
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later ACTION_CANCEL marks this save as cancelled.
            this.loader = new Playlist.PlaylistLoader(
                playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(
                        this,
                        filename
                    );
                    // SAVED is set before the broadcast, so receivers that call readStatus see
                    // SAVED.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(
                        filename,
                        null // no playlistId
                    );
                }
            }
        }
    }

    /**
     * Set the status and store in shared preferences
     * @param newStatus  The new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus(
            STATUS_KEY,
            newStatus);
    }

    /**
     * Send a broadcast that the playlist was saved.
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store a status in the SharedPreferences of this service.
     * @param key The preference key
     * @param value The status to store
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =
            this.getSharedPreferences(
                Radio99436_PlaylistManager.CLASS_TAG,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(
                    key,
                    value.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast of an error message
     * @param filename The relevant filename, if applicable
     * @param playlistId The relevant playlistId, if applicable
     */
    private void broadcastError(String filename,
                                String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status, so every caller sets the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Standard service onCreate method
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers use this field, so they must not run before onCreate.
        this.broadcastManager = LocalBroadcastManager
            .getInstance(this);
    }

    /**
     * Standard service onDestroy method
     */
    @Override
    public void onDestroy() {
        // Forcibly cancel
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is left alone while the status is SAVING, so a save in progress is not
            // marked cancelled. The expander is cancelled either way.
            if (this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
                // Cancels by setting the loader's state field directly.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null &&
            (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an Intent so we can perform a particular action.
     * @param intent The intent, must include an action, and must include all required extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so even a request with no filename passes
                // through LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms (24 hours). createLoadIntent passes 0
                // to turn the check off.
                final long maxPlaylistAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // load the playlist
                if (filename != null &&
                    !"".equals(filename)) {

                    final Playlist playlist =
                        this.loadPlaylist(filename, maxPlaylistAgeMilliSecs);
                    // Cancellation is checked before the result. A playlist that loaded fully is
                    // still reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
                    // An expander left over from an earlier EXPAND in this instance also counts.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(
                                filename,
                                null // no playlistId
                            );
                    } else {
                        if (playlist != null) {

                            // notify others that the playlist is loaded
                            if (playlist != null) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set this so that others can access it without a bind
                                currentPlaylist = playlist;

                                bcastIntent.putExtra(EXTRA_FILENAME, filename);

                                bcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                this.broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, ERROR_LOADING or STALE. It stays
                            // LOADING if the loader was aborted.
                            bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(
                        filename,
                        null // no playlistId
                    );
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the previously-loaded playlist

                this.setStatus(PlaylistStatus.EXPANDING);

                // Get the previously-loaded playlist
                final Playlist loadedPlaylist = currentPlaylist;

                // EXPAND works only on a playlist already loaded into currentPlaylist. Otherwise
                // it reports ERROR_EXPANDING with no playlist id.
                if (loadedPlaylist != null) {
                    Playlist playlist = loadedPlaylist;

                    String playlistId = playlist.id;
                    // All four array ids must be given. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int fileResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titleResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descrResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypeId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String newFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(newFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand the playlist
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                                null, // filename
                                playlistId
                            );
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // Kept in a field so that ACTION_CANCEL and onDestroy can reach
                                // the expansion while it runs.
                                this.expander =
                                    new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.name);
                                if (this.expander != null) {
                                    final String[] files =
                                        res.getStringArray(
                                            fileResId);
                                    final String[] titles =
                                        res.getStringArray(
                                            titleResId);
                                    final String[] descriptions =
                                        res.getStringArray(
                                            descrResId);
                                    final String[] trackTypes =
                                        res.getStringArray(
                                            trackTypeId);

                                    // Carry over data from the loaded playlist
                                    expander.tracks = playlist.tracks;
                                    // The expander gets references to the loaded playlist's
                                    // collections, not separate copies.
                                    expander.albums = playlist.albums;
                                    expander.artists = playlist.artists;
                                    expander.artworkUrls = playlist.artworkUrls;

                                    // The four arrays are passed in this order: files, titles,
                                    // descriptions, track types.
                                    playlist = this.expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                                } else {
                                    // Internal error, playlist is null
                                    playlist = null;
                                }
                            } else {
                                // Internal error, playlist is null
                                playlist = null;
                            }
                        }
                    }

                    // A cancelled expander wins over a non-null result, so a finished expansion
                    // can still be reported as CANCELLED_EXPANDING.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                            null, // filename
                            playlistId
                        );
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives loadedPlaylist, the playlist as it was before
                        // expansion, not the expanded result.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // notify others that the playlist has been expanded
                        if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this so that others can access it without a bind
                            currentPlaylist = playlist;

                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // save the playlist if required to do so
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(
                                    playlist,
                                    newFilename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(
                            null, // filename
                            playlistId
                        );
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(
                        null, // filename
                        null // no playlistId
                    );
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING when
                // they are not.
                this.setStatus(PlaylistStatus.SAVING);

                // Save playlist
                this.savePlaylist(
                    Radio99436_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Standard service onStartCommand method to allow a cancel message.
     * @param intent The intent, which can include ACTION_CANCEL.
     * @param flags See Service.onStartCommand.
     * @param startId See Service.onStartCommand.
     * @return See Service.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so cancelling
            // takes effect while the worker thread is still busy.
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service with no start id.
                this.stopSelf();
            }
        }

        // Queues every intent, including ACTION_CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
