/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. LOAD reads a stored playlist through Playlist.PlaylistLoader.
 * EXPAND builds a new playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander. SAVE writes the current playlist back out. Every status change goes
 * both to a field and to private SharedPreferences, so the static queries can read progress from
 * any Context, while the static current playlist outlives the instance and must be set by a LOAD
 * or setCurrentPlaylist before EXPAND or SAVE can work.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99428_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent may be using it on the worker thread; savePlaylist also swaps
     * in a saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set, by a CANCEL in onStartCommand; EXPAND checks it before expanding and LOAD checks
     * it after loading.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Radio99428_PlaylistManager() { super( "Radio99428_PlaylistManager" ); }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive age; the 24-hour default in onHandleIntent applies only to intents that omit the
     * extra.
     */
    static Intent createLoadIntent( Context ctx, String playlistFile ) {
        Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.LOAD",
                null,
                ctx,
                Radio99428_PlaylistManager.class);
        intent.putExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFile );
        intent.putExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or failed or the file is
     * stale, missing or unreadable, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * or failed loader that throws nothing leaves the status as it was, which is LOADING when
     * called from onHandleIntent.
     */
    private Playlist loadPlaylist( String playlistFile, long maxAge ) {
        Playlist list = null;
        this.loader = new Playlist.PlaylistLoader();
        if( this.loader != null ) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // stored playlist's age.
                long start = System.currentTimeMillis();
                this.loader.load( this, playlistFile );
                if( !this.loader.isCancelled() && !this.loader.isFailed() ) {
                    // time elapsed since the stored playlist was written
                    long elapsed = start - this.loader.timestamp;
                    // A negative gap means the stored time is ahead of now, and it also counts as
                    // stale. Example: maxAge 86400000 and a gap of 90000000 ms gives STALE.
                    if( maxAge > 0 && ( elapsed < 0 || elapsed > maxAge ) ) {
                        this.setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                    list = this.loader.getPlaylist( this );
                    // FRESH is set and AudioService told before the caller broadcasts, so
                    // PLAYLIST_LOADED receivers already see the final status.
                    this.setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( list );
                }
            } catch( FileNotFoundException nfe ) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch( IOException ioe ) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the service's progress from another
     * component; UNKNOWN when nothing has been stored yet. The stored text comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus( ContextWrapper w ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                w.getSharedPreferences( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager", MODE_PRIVATE );
        if( ( prefs != null ) && ( prefs.contains( "STATUS" ) ) ) {
            status = PlaylistStatus.valueOf( prefs.getString("STATUS", status.name() ) );
        }
        return status;
    }

    /**
     * Actions and broadcasts use this prefix. Extra keys start with
     * "com.ixlevan.usaclassicrock.PlaylistManager.extra." and do not.
     */
    public static String getActionPrefix() { return "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager."; }
    static void setCurrentPlaylist( Playlist list ) { Radio99428_PlaylistManager.currentPlaylist = list; }


    /**
     * Writes list to playlistFile and broadcasts PLAYLIST_SAVED with status SAVED. A null list, a
     * null or empty file name, or an IOException while saving gives ERROR_SAVING and an ERROR
     * broadcast, which carries the file name when there is one.
     */
    private void savePlaylist( Playlist list, String playlistFile ) {
        boolean isError = false;
        if( ( list != null ) && ( playlistFile != null ) && !"".equals( playlistFile ) ) {
            this.setStatus( PlaylistStatus.SAVING );
            // With this saving loader in the field and status SAVING, onDestroy leaves the loader
            // alone, so the save is not marked cancelled.
            this.loader = new Playlist.PlaylistLoader( list );
            if ( this.loader != null ) {
                try {
                    this.loader.save( this, playlistFile );
                    // Set before the broadcast so receivers that call getStatus already see SAVED.
                    this.setStatus( PlaylistStatus.SAVED );
                    this.broadcastPlaylistSaved( playlistFile );
                } catch( IOException ioe ) {
                    isError = true;
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            isError = true;
        }
        if( isError ) {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( playlistFile, null );
        }
    }


    /**
     * Every status change passes through here so the field and the stored preference agree;
     * callers set the status before broadcasting because broadcastError reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus( "STATUS", status );
    }


    private void saveStatus( String key, PlaylistStatus status ) {
        SharedPreferences prefs =
                this.getSharedPreferences( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager", MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( key, status.name() );
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra, taken from the current status, tells receivers which step failed; FILENAME
     * and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError( String playlistFile, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", this.status.name() );
        if( playlistFile != null ) {
            intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if( playlistId != null ) {
            intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast( intent );
    }


    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFile );
        this.broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() { return Radio99428_PlaylistManager.currentPlaylist; }

    static boolean isExpanding( ContextWrapper w ) {
        return ( getStatus( w ) == PlaylistStatus.EXPANDING );
    }

    /**
     * True while a LOAD or EXPAND is under way, judged from the persisted status rather than from
     * this instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper w ) {
        PlaylistStatus status = getStatus( w );
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSavingOrExpanding( ContextWrapper w ) {
        PlaylistStatus status = getStatus( w );
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, once a Context exists, because onHandleIntent and both broadcast helpers
        // send through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED unless a save is under way, so a
        // save in progress is not cancelled when the service is destroyed.
        if( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null )
                && ( this.loader.isPending() || this.loader.isRunning() ) ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( ( this.expander != null )
                && ( this.expander.isPending() || this.expander.isRunning() ) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Playlist playlist;
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.LOAD".equals( action ) ) {
                // LOADING is stored before the file name is checked, so a missing or empty name
                // moves it straight to ERROR_LOADING.
                this.setStatus( PlaylistStatus.LOADING );
                final String playlistFile = intent.getStringExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME" );
                // Defaults to 86400000 ms (24 hours) when the extra is absent; a value of 0 or
                // less skips the age check.
                final long maxAge = intent.getLongExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( ( playlistFile != null ) && !"".equals( playlistFile ) ) {
                    playlist = this.loadPlaylist( playlistFile, maxAge );
                    // && binds tighter than ||. This reads as: cancelled, or loader cancelled, or a
                    // cancelled expander left from an earlier EXPAND in this instance.
                    boolean loadCancelled = ( this.cancelled
                            || ( this.loader != null ) && this.loader.isCancelled()
                            || ( this.expander != null ) && this.expander.isCancelled() );
                    // Checked even when a playlist came back, so a CANCEL that lands after loading
                    // still discards the result.
                    if( !loadCancelled ) {
                        if( playlist != null ) {
                            if( playlist != null ) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // get this playlist.
                                Radio99428_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFile);
                                loadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached for stale, missing or unreadable files; the STATUS extra
                            // carries the reason, for example STALE.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", this.status.name() );
                            notLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFile);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( playlistFile, null );
                    }
                } else {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( playlistFile, null );
                }
            } else if ( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.EXPAND".equals( action ) ) {
                String playlistId = null;
                // Stored first so isExpanding and isLoadingOrExpanding report true for the whole
                // run.
                this.setStatus( PlaylistStatus.EXPANDING );
                Playlist source = Radio99428_PlaylistManager.currentPlaylist;
                if( source != null ) {
                    playlistId = source.id;
                    // Each id names a string-array resource passed to getStringArray below, so all
                    // four extras must be supplied with real ids.
                    int filesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFile = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
                    // Only an empty file name turns saving off; a null name still lets the flag
                    // through, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals( playlistFile )
                            && intent.getBooleanExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    playlist = null;
                    // A CANCEL that arrived before expansion starts stops here, before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, source.id );
                        return;
                    } else if( source != null ) {
                        Resources res = this.getResources();
                        if( res != null ) {
                            this.expander = new Playlist.PlaylistExpander(
                                    source.id, source.name );
                            if( this.expander != null ) {
                                String[] filesList = res.getStringArray(filesResId);
                                String[] titlesList = res.getStringArray(titlesResId);
                                String[] descriptionsList = res.getStringArray(descriptionsResId);
                                String[] trackTypesList = res.getStringArray(trackTypesResId);
                                // The expander takes the source's base URL, cache path, prefix and
                                // suffix, so the expanded playlist keeps the source's location
                                // settings.
                                this.expander.baseUrl = source.baseUrl;
                                this.expander.cachePath = source.cachePath;
                                this.expander.prefix = source.prefix;
                                this.expander.suffix = source.suffix;
                                // Runs synchronously on the worker thread, so a CANCEL from
                                // onStartCommand can arrive meanwhile and is seen through
                                // isCancelled below.
                                playlist = this.expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if ( ( this.expander != null ) && this.expander.isCancelled() ) {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlistId );
                    } else {
                        if (playlist != null) {
                            this.setStatus( PlaylistStatus.EXPANDED );
                            AudioService.onPlaylistExpanded( source );
                            if ( playlist != null ) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // The expanded list replaces the source as current before
                                // broadcasting, so receivers and a later SAVE get the expanded
                                // list.
                                Radio99428_PlaylistManager.currentPlaylist = playlist;
                                expandedIntent.putExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                this.broadcastManager.sendBroadcast( expandedIntent );
                            }
                            if ( saveAfterExpanding ) {
                                // Runs after the EXPANDED broadcast, moving the status on to
                                // SAVING and then SAVED or ERROR_SAVING.
                                this.savePlaylist( playlist, playlistFile );
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist neither a file name nor an id is known, so the
                    // error carries only the status.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            } else if ( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.SAVE".equals( action ) ) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing file
                // name ends in ERROR_SAVING.
                this.setStatus( PlaylistStatus.SAVING );
                this.savePlaylist( Radio99428_PlaylistManager.currentPlaylist,
                        intent.getStringExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME" ) );
            } else if ( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.CANCEL".equals( action ) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.CANCEL".equals( action ) ) {
                this.cancelled = true;
                if( this.loader != null ) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( this.expander != null ) {
                    this.expander.cancel();
                }
                // Stops the service; onDestroy then again checks for a loader or expander still
                // pending or running and cancels it.
                this.stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
