/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. The playlist in use lives in a static field, so
 * it outlives any single service instance and is read and set through static accessors. Each step
 * also writes a status name to private shared preferences, which lets other components poll it
 * with readStatus without holding the service. A cancel request is caught in onStartCommand on the
 * main thread, where it sets flags that the running job checks after its loader or expander
 * returns.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usaclassicrock.Playlist.PlaylistExpander;
import com.ixlevan.usaclassicrock.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled to completion before the next one starts, so the loader and expander
 * fields hold the workers of the job most recently started.
 */
public class Radio99420_PlaylistManager extends IntentService {
    
    /**
     * Every action and broadcast name is built from getActionPrefix, so senders and receivers must
     * use the same prefix to match.
     */
    private static final String ACTION_SAVE = 
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = 
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = 
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = 
            getActionPrefix() + "action.CANCEL";    
    private static final String EXTRA_FILENAME = 
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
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
    
    /**
     * 24 hours in milliseconds (24 x 60 x 60 x 1000), used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    
    private static final String EXTRA_PLAYLIST_ID = 
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
        
    /**
     * The status is kept under one key in this preference file, and every updateStatus overwrites
     * it.
     */
    private static final String PREFS_FILENAME = 
            "com.ixlevan.usaclassicrock.Radio99420.PlaylistManager";
    private static final String PROP_STATUS = "STATUS";
    
    /**
     * Static, so it is shared with the static accessors and survives this service being destroyed;
     * it is replaced after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;    
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread; once set, cancelled stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    
    public Radio99420_PlaylistManager() {
        super("Radio99420_PlaylistManager");
    }
    
    /**
     * The max age is 0, and loadPlaylist checks age only when maxAge is positive, so a file of any
     * age is accepted; without this extra the one-day default would apply.
     */
    static final Intent createLoadIntent(Context ctx, final String filename) {
        Intent i = new Intent(
                ACTION_LOAD, null, ctx, Radio99420_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Loads the playlist from the given file. Returns null when the stored
     * copy is older than maxAge (if maxAge is positive) or could not be read.
     */
    private final Playlist loadPlaylist(
            final String filename, final long maxAge) {
        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs. Example: maxAge 86400000 with loader.timestamp
                // 172800000 ms before now gives an age above maxAge, so the status becomes STALE
                // and null is returned; a timestamp after now gives a negative age and is also
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load no status is set here, so it stays at the LOADING
                // set by onHandleIntent and p stays null.
                if (!(loader.isCancelled())
                        && !(loader.isFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);                        
                    } else {
                        p = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    } // end loadPlaylist()
    
    /**
     * Static, so components other than the service can read the last persisted status; it returns
     * UNKNOWN when the key is absent, and a stored string that is not a PlaylistStatus constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static final PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PROP_STATUS)) {
                storedStatus = PlaylistStatus.valueOf(sp.getString(
                        PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }
    
    public static String getActionPrefix() {
        return "com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.";
    }
    
    static final void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename. On
     * success it returns early so that error path is skipped.
     */
    private final void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !("".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to write it and replaces any loader from an
            // earlier job, so onDestroy and a cancel act on this one.
            loader = new PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // error saving
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory status and the persisted copy in step; broadcastError reads the
     * in-memory field, so callers set the status before broadcasting.
     */
    private void updateStatus(final PlaylistStatus stat) {
        status = stat;
        persistStatus(PROP_STATUS, stat);
    }

    private final void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * commit writes synchronously, so once updateStatus returns, readStatus elsewhere in the
     * process sees the new value.
     */
    private final void persistStatus(
            final String propName, final PlaylistStatus propVal) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(propName, propVal.name());
                editor.commit();
            }
        }
    }
  
    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private final void broadcastError(
            final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than the service field, so they work whether
     * or not the service is running, and a status left by a stopped service is reported as it
     * stands.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;        
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper can rely on this
        // being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING; any other pending or running loader,
        // and any pending or running expander, is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending()
                || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent i) {        
        // Jobs arrive one at a time on the worker thread, and a null intent is ignored.
        if (i != null) {
            final String action = i.getAction();            
            if (ACTION_LOAD.equals(action)) { // load
                // LOADING is persisted before the filename is checked, so pollers see the load
                // start even when it fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = 
                        i.getStringExtra(EXTRA_FILENAME);                
                final long maxAge = i.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was returned.
                    if (cancelled 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                        
                    } else if (p != null) {                    
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed load.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // expand
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none set it ends in
                // ERROR_EXPANDING with no filename or id in the broadcast.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each of the four resource ids must be supplied, since the default 0 names no
                    // resource and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = 
                            i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                            i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = 
                            i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = 
                            i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                            i.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // still runs and ends in ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfter = !("".equals(filename)) 
                            && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                            false);
                    
                    Playlist expandedPlaylist = null;                    
                    // A cancel already received on this instance ends the job before any work,
                    // with the expanded playlist still null.
                    if (cancelled 
                            ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = 
                                    new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);                                
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                
                                // The expander starts from the current playlist's tracks; expand
                                // is then given the four resource arrays and build produces the
                                // new playlist.
                                expander.files = originalPlaylist.files;
                                expander.titles = originalPlaylist.titles;
                                expander.descriptions = originalPlaylist.descriptions;
                                expander.trackTypes = originalPlaylist.trackTypes;
                                
                                expandedPlaylist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }                    
                    // A cancel that arrives during expansion takes priority over a built result,
                    // so the expanded playlist is not published.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {                    
                        updateStatus(PlaylistStatus.EXPANDED);
                        // This receives the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries its id.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread, so it finishes before the next
                        // queued intent, and its own status and broadcast follow EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // save
                // SAVING is set here and again inside savePlaylist, and the job saves whatever
                // playlist is current at this moment.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // cancel
                // nothing to do here
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        
        // A cancel is handled here, on the main thread, because onHandleIntent would reach it only
        // after the running job; the flags set here are seen by that job when its loader or
        // expander returns.
        if (i != null && ACTION_CANCEL.equals(i.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf asks the system to stop the service, which leads to onDestroy; the cancel
            // intent is still handed to super and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }
}
