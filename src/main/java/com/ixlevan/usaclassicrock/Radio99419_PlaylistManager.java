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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * reports results as local broadcasts and persists every status change so getStatus can read it
 * without a running instance.
 */
public class Radio99419_PlaylistManager extends IntentService {
    
    /**
     * action, extra-free broadcast and preference names all derive from this prefix; without its
     * trailing dot it is also the shared preferences file name.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.";
    }
    
    /**
     * static so the playlist outlives this service instance and is shared by later intents and by
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio99419_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    
    {
        // initialise the status to UNKNOWN
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Reads the last status persisted in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // the prefix without its trailing dot, the same file that persistStatus writes to.
        SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * these helpers read the persisted status, not the instance field, so they work when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio99419_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio99419_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio99419_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * volatile because they are replaced on the worker thread and cancelled from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Radio99419_PlaylistManager() {
        super(Radio99419_PlaylistManager.class.getSimpleName());
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // while saving, the loader is not marked cancelled, so a write under way keeps running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // the expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        // cancellation is flagged before super.onDestroy quits the worker looper.
        super.onDestroy();
    }
    
    /**
     * Builds an intent that asks this service to load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // explicit component, so the intent only reaches this service.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio99419_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 makes loadPlaylist accept any age; without this extra the handler
        // defaults to one day (86,400,000 ms).
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return loadIntent;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            /*
             * An action that is not recognised does nothing.
             */
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // flag that we are loading
                setStatus(PlaylistStatus.LOADING);
                // set some initial state
                final String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
                // the default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // a null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // a cancelled run reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged, even if a playlist was built.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // flag that we have given up
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast the error
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // build the intent for the broadcast message
                            final Intent broadcastIntent = new Intent();
                            // register the action
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            // register the category
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // replaced before the broadcast so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // dispatch the broadcast message
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // status here carries what loadPlaylist set (NOT_FOUND, STALE,
                        // ERROR_LOADING), or LOADING if it set nothing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        // register the category
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // add extra data to the intent
                        broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
                        // dispatch the broadcast message
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // there is no file to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast the error
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // flag that we are expanding
                setStatus(PlaylistStatus.EXPANDING);
                // local copy so every check and the expander use one playlist even if the static
                // field is replaced meanwhile.
                final Playlist currentPlaylist = Radio99419_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // flag that there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast the error
                    broadcastError(null, null);
                } else {
                    // set some initial state
                    final Playlist playlist;
                    // kept so the error broadcasts can still name the playlist being expanded.
                    final String playlistId = currentPlaylist.id;
                    // the default value of the parameter "filesResId" will be 0
                    final int filesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
                    // the default value of the parameter "titlesResId" will be 0
                    final int titlesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    // the default value of the parameter "descriptionsResId" will be 0
                    final int descriptionsResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    // the default value of the parameter "trackTypesResId" will be 0
                    final int trackTypesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding;
                    // a null filename still reads the extra; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)){
                        // the default value of the parameter "saveAfterExpanding" will be false
                        saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    // cancelled is never reset, so once a CANCEL arrives every later intent this
                    // instance handles ends here.
                    if (cancelled) {
                        playlist = null;
                        // flag that we have given up
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast the error
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        // build a playlist from the arrays
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // stored in the field before building so onStartCommand and onDestroy
                            // can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander == null) {
                                playlist = null;
                            } else {
                                // a missing resource id extra leaves 0, and getStringArray then
                                // throws Resources.NotFoundException.
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // the URLs are copied from the current playlist so the expanded
                                // one keeps them.
                                playlistExpander.filesUrl = currentPlaylist.filesUrl;
                                playlistExpander.titlesUrl = currentPlaylist.titlesUrl;
                                playlistExpander.descriptionsUrl = currentPlaylist.descriptionsUrl;
                                playlistExpander.trackTypesUrl = currentPlaylist.trackTypesUrl;
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // checked after building, so a cancel during the build wins over a built
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // flag that we have given up
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast the error
                        broadcastError(null, playlistId);
                    } else if (playlist == null) { 
                        // flag that we have given up
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast the error
                        broadcastError(null, playlistId);
                    } else {
                        // flag that the expansion succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // receives the playlist as it was before expansion; the static field is
                        // replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        
                        if (playlist != null) {
                            // build the intent for the broadcast message
                            final Intent broadcastIntent = new Intent();
                            // register the action
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            // register the category
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // replaced before the broadcast so receivers read the expanded
                            // playlist.
                            Radio99419_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // dispatch the broadcast message
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // runs on the same worker thread, so the status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // flag that we are saving
                setStatus(PlaylistStatus.SAVING);
                // saves whatever is current when this intent is handled; null leads to
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
                // save the playlist
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads the playlist stored in the given file, unless the file is older
     * than maxAge milliseconds (a maxAge of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // stored in the field so a CANCEL or onDestroy can reach it during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // taken before loading so the time spent loading does not count toward the file
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // calculate the file age in milliseconds
                    long fileAgeMillis = now - playlistLoader.timestamp;
                    // a negative age, from a timestamp ahead of the clock, counts as stale unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        // flag that the file has been loaded successfully
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // flag that the file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // flag that the file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // print the stack trace
                e.printStackTrace();
                // flag that the file could not be loaded
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // a null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // flag that we are saving
            setStatus(PlaylistStatus.SAVING);
            // wrap the playlist in a loader that can write it to a file
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // flag that the playlist was saved
                setStatus(PlaylistStatus.SAVED);
                // broadcast our success
                broadcastPlaylistSaved(filename);
                
                // skips the failure report below.
                return;
            } catch (IOException e) {
                // print the stack trace
                e.printStackTrace();
                // drop through to the statement below
            }
        }
        // flag that the playlist could not be saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast our failure
        broadcastError(filename, null);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // runs on the main thread before the intent is queued, so a CANCEL reaches an intent
        // already being handled; the CANCEL itself still queues and does nothing in
        // onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stops the service whatever intents are still queued.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * never reset for the life of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Sets the current status and persists it.
     */
    private void setStatus(PlaylistStatus status) {
        // the field feeds the status extra of broadcasts; the stored copy feeds getStatus.
        this.status = status;
        persistStatus("STATUS", status);
    }
    
    /**
     * Stores the status name under the given key in the shared preferences.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
        
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // build the intent for the broadcast message
        Intent broadcastIntent = new Intent();
        // register the action
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        // register the category
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
        // dispatch the broadcast message
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * sends the current status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // build the intent for the broadcast message
        Intent broadcastIntent = new Intent();
        // register the action
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        // register the category
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // pass the status
        broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            // pass the filename
            broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            // pass the playlist id
            broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // dispatch the broadcast message
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    
}
