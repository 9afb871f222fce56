/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * memory and in SharedPreferences, so other components can poll readStatus and the
 * isLoadingOrExpanding-style helpers without binding to the service. The playlist being worked on
 * sits in a static field shared by every instance: a successful load or expand replaces it when
 * broadcasting, and save and expand read from it. A cancel intent is acted on in onStartCommand as
 * soon as it arrives, flagging the running loader or expander instead of waiting its turn in the
 * queue.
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

public class Radio99444_PlaylistManager extends IntentService {

        /**
         * Root for the action and broadcast names; with its trailing dot stripped again it also
         * names the SharedPreferences file that holds the status.
         */
        private static final String PACKAGE_NAME = "com.ixlevan.usaclassicrock.Radio99444.PlaylistManager";

	// Actions intended for the service
	public static String getActionPrefix()
	{
	    // readStatus and putStatus remove this trailing dot to get the preferences file name, so
	    // both must keep deriving it the same way or they will read and write different files.
	    return PACKAGE_NAME + '.';
	}
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
        public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
        public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	// Extras for the actions
	protected static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
        protected static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
        protected static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
        protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        /**
         * When this extra is absent, onHandleIntent uses a one-day default; 0 or a negative value
         * turns the age check off.
         */
        protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Broadcasts sent by this service
	protected static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
        protected static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	// Extras for broadcast Intents
	protected static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
        
        /**
         * Keys for the SharedPreferences
         */

        protected static final String KEY_STATUS = "STATUS";
        /**
         * Static, so it outlives any one service instance; written on the worker thread by
         * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and by any caller through
         * setCurrentPlaylist.
         */
        private static Playlist currentPlaylist = null;
        
        
        // Keeps the status in memory and persists it to the SharedPreferences
        private void updateStatus(PlaylistStatus _status) {
            status = _status;
            putStatus(KEY_STATUS, status);
        }

        public Radio99444_PlaylistManager() {
            super("Radio99444_PlaylistManager");
        }

        /**
         * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
         * nothing in this class resets it, so it stays true for the rest of this instance's life.
         */
        private volatile boolean cancelled;
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread and must see
         * whichever loader or expander the worker thread is using; the fields are not cleared
         * between intents.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        
        /**
         * Assigned in onCreate, which runs before any intent is delivered, so the broadcast
         * helpers can use it unchecked.
         */
        private LocalBroadcastManager broadcaster;


        /**
         * Static so any component can read the last recorded status without a running service; a
         * missing key gives UNKNOWN, and a stored "FRESH" gives PlaylistStatus.FRESH.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            String prefix = getActionPrefix();
            SharedPreferences prefs = context.getSharedPreferences(
            		prefix.substring(0, prefix.length() - 1),
            		Context.MODE_PRIVATE);
            if ((prefs != null) && prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return result;
        }

        /**
         * These helpers reflect the last persisted step, not whether the service is running right
         * now.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        	PlaylistStatus status = readStatus(context);
        	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
        static boolean isSavingOrExpanding(ContextWrapper context)
        {
        	PlaylistStatus status = readStatus(context);
        	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
        static boolean isExpanding(ContextWrapper context)
        {
        	PlaylistStatus status = readStatus(context);
        	return (status == PlaylistStatus.EXPANDING);
        }
        static Playlist getCurrentPlaylist() { return currentPlaylist; }
        static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

        @Override
        public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                String action = intent.getAction();

                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                    if (expander != null) { expander.cancel(); }
                    // stopSelf() without a start id stops the service even if other intents are
                    // still queued.
                    stopSelf();
                }
            }

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            if (status != PlaylistStatus.SAVING &&
                    loader != null &&
                    (loader.isPending() ||
                    loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null &&
                    (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
            super.onDestroy();
        }

        /**
         * Sets the maximum age to 0 so a load started from this intent accepts the stored playlist
         * however old it is; without the extra, the one-day default in onHandleIntent would apply.
         */
        static Intent createLoadIntent(
                Context caller,
                String filename) {
            Intent intent = new Intent(
                    ACTION_LOAD,
                    null,
                    caller,
                    Radio99444_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            // A maximum age of 0 skips the staleness check
            intent.putExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    0L);

            return intent;
        }

        /**
         * The clock is read before loader.load so the time spent reading does not count toward
         * age. Example: timestamp 10 hours old with a 24-hour limit gives FRESH; 30 hours old
         * gives STALE; a timestamp in the future gives a negative age and counts as STALE unless
         * the limit is 0 or less. Returns null for stale, not found, I/O error, cancelled or
         * failed loads; for cancelled or failed ones the status is left as the caller set it.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
            Playlist result = null;

            loader = new Playlist.PlaylistLoader();
            if (loader != null) {

                try {
                    long now = System.currentTimeMillis();

                    loader.load(this, filename);

                    if (!loader.isCancelled() &&
                            !loader.isFailed()) {
                        long ageInMilliseconds = (now - loader.timestamp);

                        if (maxAgeMilliseconds <= 0L ||
                                ageInMilliseconds >= 0L &&
                                ageInMilliseconds <= maxAgeMilliseconds) {
                            result = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService is told on the worker thread, before onHandleIntent
                            // sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    }
                } catch (FileNotFoundException e) {
                    updateStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            return result;
        }

        /**
         * A null playlist or a null or empty filename skips straight to ERROR_SAVING. The playlist
         * is wrapped in a new loader held in the loader field, with status SAVING, so onDestroy
         * does not cancel the write. Success returns early, so the error path below runs only on
         * rejection or an IOException.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null &&
                    filename != null &&
                    ! "".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        updateStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();

                if (ACTION_LOAD.equals(action)) {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                    final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                    // LOADING is recorded before the filename is checked, so an empty name moves
                    // LOADING to ERROR_LOADING.
                    updateStatus(PlaylistStatus.LOADING);
                    Playlist result = null;
                    if (filename != null &&
                            !"".equals(filename)) {
                        result = loadPlaylist(filename, maxAgeMilliseconds);
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Checked after the load returns so a cancel overrides any result; expander
                    // may still hold one from an earlier expand handled by this instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (result != null) {
                        broadcastPlaylistLoaded(filename, result);
                        return;
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with status still
                        // LOADING when the loader reported failure; the status name travels in the
                        // broadcast.
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    // Expands the current static playlist using four string-array resources whose
                    // IDs come from extras defaulting to 0; an ID left at 0 makes getStringArray
                    // throw Resources.NotFoundException.
                    updateStatus(PlaylistStatus.EXPANDING);
                    Resources res = this.getResources();
                    Playlist source = getCurrentPlaylist();
                    String playlistIdent = null;
                    Playlist result = null;
                    final boolean saveWhenDone;

                    if (source != null) {
                        playlistIdent = source.id;

                        final int _filesResID = intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 0);
                        final int _titlesResID = intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0);
                        final int _summariesResID = intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int _trackTypesResID = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String _filename = intent.getStringExtra(
                                EXTRA_FILENAME);
                        // Requires the flag and a filename that is not "". A null filename passes
                        // this test, so with the flag set, saving is attempted and savePlaylist
                        // then records ERROR_SAVING.
                        saveWhenDone =
                                !"".equals(_filename) &&
                                        intent.getBooleanExtra(
                                                EXTRA_SAVE_AFTER_EXPANDING,
                                                false);
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, source.id);
                            return;
                        }
                        else if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(_filesResID);
                                final String[] titles =
                                        res.getStringArray(_titlesResID);
                                final String[] descriptions =
                                        res.getStringArray(_summariesResID);
                                final String[] trackTypes =
                                        res.getStringArray(_trackTypesResID);

                                // The expander constructor takes only id and name, so the
                                // remaining metadata is copied across by hand.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.artworkUrl = source.artworkUrl;

                                result =
                                        expander.expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // A cancel can land while expand() runs, so it is checked before the result is
                    // used.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdent);
                        return;
                    }
                    if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast below
                        // makes the expanded result current. When saving follows, status goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING, so a receiver of the
                        // expanded broadcast may already read a later status.
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(result);
                        if (saveWhenDone) {
                            savePlaylist(result, intent.getStringExtra(EXTRA_FILENAME));
                        }
                        return;
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdent);
                        return;
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // SAVING is set here and, when the inputs are valid, again inside
                    // savePlaylist.
                    updateStatus(PlaylistStatus.SAVING);
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                    return;
                }
            }
        }

        /**
         * Publishes the playlist as current before sending, so receivers can fetch it with
         * getCurrentPlaylist; a null playlist sends nothing and leaves the current one unchanged.
         */
        private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Radio99444_PlaylistManager.currentPlaylist = playlist;

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(intent);
            }
        }

        private void broadcastPlaylistNotLoaded(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }

        private void broadcastPlaylistExpanded(Playlist playlist) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Radio99444_PlaylistManager.currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(intent);
            }
        }

        private void broadcastPlaylistSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }

        /**
         * Filename and playlist id are added only when non-null, so receivers must accept either
         * extra being absent.
         */
        private void broadcastError(String filename, String playlistID) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistID != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
            }
            broadcaster.sendBroadcast(intent);
        }

        /**
         * commit() writes synchronously, so the status is on disk before the next step; apply()
         * would return before the write completes. Every call here passes KEY_STATUS.
         */
        private void putStatus(String key, PlaylistStatus value) {
            String prefix = getActionPrefix();
            SharedPreferences prefs = getSharedPreferences(
                            prefix.substring(0, prefix.length() - 1),
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putString(key, value.name());
                    edit.commit();
                }
            }
        }
    }
