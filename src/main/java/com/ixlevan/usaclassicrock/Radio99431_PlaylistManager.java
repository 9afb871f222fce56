/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, or saves it, handling one intent at a time on its worker thread. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so the static getStatus and is... helpers
 * can report progress from any context, even when the service is not running. Results go out as
 * local broadcasts whose actions start with actionPrefix. The static currentPlaylist links the
 * actions: load and expand replace it, and expand and save read it. A CANCEL intent is handled in
 * onStartCommand on the main thread, and onHandleIntent checks for it after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio99431_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy read or write them on
     * the main thread while onHandleIntent uses them on the worker thread; playlistFile is
     * replaced by every load and save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save after the instance is destroyed.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio99431_PlaylistManager() {
        super("Radio99431_PlaylistManager");
        // This sets only the in-memory status; the persisted value does not change until setStatus
        // is called.
        this.status = PlaylistStatus.UNKNOWN;
    }

    // constants for Intents
    private static String actionPrefix = "com.ixlevan.usaclassicrock.Radio99431.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    /**
     * When a load intent lacks this extra, onHandleIntent uses a maximum age of one day.
     */
    private static final String EXTRA_MAX_AGE = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99431.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;

    // Intents to initiate up some playlist action.  Loads a playlist file from permanent storage.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio99431_PlaylistManager.class
        );

        intent.putExtra(
                EXTRA_FILENAME,
                filename
        );

        intent.putExtra(
                EXTRA_MAX_AGE,
                0L // set to zero to force use of any old file
        );

        return intent;
    }

    /**
     * Returns the loaded playlist, or null if it was cancelled, failed, stale, not found or
     * unreadable, and sets the matching status. If the loader reports cancelled or failed without
     * throwing, the status is not changed here. For example, with a maximum age of 86,400,000 and
     * a file written 25 hours earlier, the age is 90,000,000, so the file is STALE and null is
     * returned. A timestamp in the future gives a negative age, which also counts as stale unless
     * the maximum is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeInMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAgeInMilliSecs = now - playlistFile.timestamp;
                    if ((maxFileAgeInMilliSecs <= 0L) || (fileAgeInMilliSecs >= 0 && (fileAgeInMilliSecs <= maxFileAgeInMilliSecs))) {
                        playlist = playlistFile.getPlaylist(this);
                        // FRESH is saved before AudioService is told about the playlist, so a
                        // query made during that callback already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads the persisted status, not the field, so it works without a running service instance.
     * It returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String status = prefs.getString(
                    PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            );
            statusEnum = PlaylistStatus.valueOf(status);
        }
        return statusEnum;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails early, with ERROR_SAVING and an error broadcast, on a null playlist or a null or empty
     * filename. Otherwise it moves through SAVING to SAVED, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader that wraps the playlist is kept in playlistFile; onDestroy does not cancel it
        // while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus calls made after
                // setStatus returns see the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status, so callers set the failure status before
     * calling this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this is based on the persisted status from getStatus.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress can finish; it is
        // cancelled only while pending or running.
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if(intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is saved first, so isLoadingOrExpanding returns true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxFileAgeInMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE,
                    MILLISECS_IN_A_DAY
            );
            // A null or empty filename ends the load with ERROR_LOADING and an error broadcast,
            // and no file is read.
            if(filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxFileAgeInMilliSecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation is checked after the load. The volatile flag, the loader's state and
            // the expander's state all count, and cancellation wins over a playlist that has
            // already loaded.
            if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored as current before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra gives the reason for the failure, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion works on whatever playlist is current, so a load must have succeeded
            // earlier; with none, the else branch at the end reports ERROR_EXPANDING with neither
            // filename nor id.
            Playlist unexpandedPlaylist = getCurrentPlaylist();
            if(unexpandedPlaylist != null) {
                String originalPlaylistId = unexpandedPlaylist.id;
                // Each of these four resource ids names a string array that is passed to the
                // expander.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the filename is not empty and the extra asks for it.
                boolean doSave = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // This check happens before any resources are read, so a cancel that arrives
                // earlier skips the expansion.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if(unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is stored in a field so that onStartCommand and onDestroy
                        // can cancel it during expand.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Name, description, genre and source are copied from the unexpanded
                            // playlist to the expander before the expansion is built.
                            expander.name = unexpandedPlaylist.name;
                            expander.description = unexpandedPlaylist.description;
                            expander.genre = unexpandedPlaylist.genre;
                            expander.source = unexpandedPlaylist.source;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                        }

                    }
                }

                // A cancelled expander wins over any result it built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if(expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the unexpanded playlist. After that the expanded one
                    // replaces it as current and its id is broadcast.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if(doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued, so a cancel can
     * reach a load or expand already running on the worker thread. The intent still goes to super
     * and is queued, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queued intents are done, and onDestroy then
            // cancels any loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
