/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also records a PlaylistStatus in shared
 * preferences, which the static getStatus, isLoading, isSaving and isExpanding helpers read from
 * any context. Cancel requests are caught in onStartCommand on the main thread, so they can flag
 * the active loader or expander while the worker is still busy. A successful load or expand stores
 * its result in the static currentPlaylist, which a later expand or save then uses.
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

public class Radio99442_PlaylistManager extends IntentService {

    /**
     * Load, save and expand are handled in onHandleIntent; cancel takes effect in onStartCommand,
     * and onHandleIntent ignores it.
     */
    public static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.EXPAND";

    public static final String PLAYLIST_LOADED_BROADCAST = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Static, so it is shared by every instance of this service and outlives a single service
     * instance. It is set by the loaded and expanded broadcasts and by setCurrentPlaylist, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once a cancel arrives, every later intent handled by the same
     * instance also sees it.
     */
    private volatile boolean cancelled;

    public Radio99442_PlaylistManager() {
        super( "Radio99442_PlaylistManager" );
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // Runs before the intent is queued, so a cancel reaches a load or expand that is already
        // running. The super call still queues the cancel intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals( action )) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals( action )) {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // createLoadIntent passes 0 here, which turns off the staleness check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
                if (filename != null && !"".equals( filename )) {
                    Playlist playlist = loadPlaylist( filename, maxAge );
                    // A cancel from any of the three sources wins, even if loadPlaylist already
                    // set FRESH and notified AudioService. The result is then reported as
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded( filename, playlist );
                        } else {
                            // A null result carries the status loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                            // failure.
                            broadcastPlaylistNotLoaded( filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if (ACTION_EXPAND.equals( action )) {
                setStatus( PlaylistStatus.EXPANDING );

                // Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot change it midway.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    Resources rsrc = null;
                    String id = playlist.id; // locally cached current playlist ID
                    // These are resource IDs of string arrays, with 0 when the extra is absent.
                    int files = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ); // file names
                    int titles = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ); // track titles
                    int descriptions = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ); // track descriptions
                    int trackTypes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ); // track types
                    String filename = intent.getStringExtra( EXTRA_FILENAME ); // filename of playlist to save after expanding
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals( filename ) ? intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false);

                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                        return;
                    } else if (playlist != null && (rsrc = getResources()) != null) {
                        playlistExpander = new PlaylistExpander( playlist.id, playlist.name );
                        if (playlistExpander != null) {
                            // Each ID must name a string-array resource; Resources.getStringArray
                            // throws NotFoundException otherwise, for example for the default 0.
                            final String[] fileNames = rsrc.getStringArray( files );
                            final String[] trackTitles = rsrc.getStringArray( titles );
                            final String[] trackDescriptions = rsrc.getStringArray( descriptions );
                            final String[] trackTypeTokens = rsrc.getStringArray( trackTypes );
                            // The expander receives the source URLs from the current playlist
                            // before expand runs.
                            playlistExpander.filesUrl = playlist.filesUrl;
                            playlistExpander.descriptionsUrl = playlist.descriptionsUrl;
                            playlistExpander.titlesUrl = playlist.titlesUrl;
                            playlistExpander.trackTypesUrl = playlist.trackTypesUrl;
                            expanded = playlistExpander.expand( fileNames, trackTitles, trackDescriptions, trackTypeTokens ).build();
                        }
                    }

                    // Thread was cancelled before expanded playlist was built?
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    } else if (expanded != null) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( playlist );
                        // The broadcast replaces currentPlaylist with the expanded result, so a
                        // later ACTION_SAVE writes the expanded playlist.
                        broadcastPlaylistExpanded( expanded );
                        if (saveAfterExpanding) {
                            savePlaylist( expanded, filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                } else {
                    // No playlist has been loaded, expanded or set yet, so there is nothing to
                    // expand and no ID to report.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if (ACTION_SAVE.equals( action )) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever currentPlaylist holds now. A null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            } else if (ACTION_CANCEL.equals( action )) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Stores a new loader in the field so that onStartCommand and onDestroy can cancel it. Returns
     * null when the playlist is stale, missing, unreadable, failed or cancelled, and the status
     * tells which.
     */
    private Playlist loadPlaylist( final String filename, final long maxAge ) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load( this, filename );
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // For example, with maxAge 86,400,000 and age 90,000,000, the playlist is
                    // STALE and is not read. A negative age, meaning timestamp is later than
                    // now, is also STALE.
                    long age = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less skips the age check and accepts any timestamp.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = playlistLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch (final FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Sets status SAVING before writing, which stops onDestroy from cancelling the loader while
     * the file is written.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        if (playlist == null || filename == null || "".equals( filename )) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // Replaces the field, so a cancel sent from now on reaches this saving loader rather than
        // an earlier one.
        playlistLoader = new PlaylistLoader( playlist );
        if (playlistLoader != null) {
            try {
                playlistLoader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    /**
     * The field feeds the status extra in broadcasts. The preference copy is what other components
     * read through getStatus.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        saveStatus( KEY_STATUS, status );
    }

    private void saveStatus( final String key, PlaylistStatus status ) {
        SharedPreferences sharedPreferences = getSharedPreferences( "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor;
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString( key, status.name() );
            // commit writes synchronously on the worker thread, so the status is stored before the
            // broadcast that follows.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences( "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager", Context.MODE_PRIVATE );
        if (sharedPreferences != null && sharedPreferences.contains( KEY_STATUS )) {
            status = PlaylistStatus.valueOf( sharedPreferences.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    private void broadcastPlaylistLoaded( final String filename, final Playlist playlist ) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction( PLAYLIST_LOADED_BROADCAST );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // currentPlaylist changes only when a loaded broadcast is actually sent, which happens
            // after the cancel checks in onHandleIntent.
            currentPlaylist = playlist;
            intent.putExtra( EXTRA_FILENAME, filename );
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast( intent );
        }
    }

    private void broadcastPlaylistNotLoaded( final String filename ) {
        Intent intent = new Intent();
        intent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Sends the status that loadPlaylist left, so receivers can tell STALE from NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    private void broadcastPlaylistExpanded( final Playlist playlist ) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction( PLAYLIST_EXPANDED_BROADCAST );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = playlist;
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast( intent );
        }
    }

    private void broadcastPlaylistSaved( final String filename ) {
        Intent intent = new Intent();
        intent.setAction( PLAYLIST_SAVED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * The status extra tells which stage failed. The filename and ID extras are left out when
     * null; for example, expand errors carry only an ID, and load and save errors only a filename.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if (playlistId != null) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * The ACTION_ and broadcast constants start with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist for expand or save without a load through this service.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 disables the staleness check, so any saved playlist that loads is accepted.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Radio99442_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    static boolean isExpanding( ContextWrapper context ) {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
