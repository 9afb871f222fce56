/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the status name, filename or playlist id.
 * Status is kept both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as getStatus can read it from other components. A successful load or expand stores
 * its result in the static currentPlaylist, and expand and save both read that field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand, on the main
 * thread, where they set a flag and change loader and expander state that the worker checks.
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
 * An IntentService to load, expand and save playlists
 */
public class Radio99427_PlaylistManager extends IntentService
{
    /**
     * Base for the action and broadcast names and for the preferences file name; package-visible
     * and also returned by getPrefix so other classes can build matching names. Extras use the
     * separate extra_prefix below.
     */
    static final String prefix = "com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.";
    private static final String extra_prefix = "com.ixlevan.usaclassicrock.PlaylistManager.extra.";
    /**
     * Intent actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * and reaches onHandleIntent only as a no-op.
     */
    private static final String action_cancel = prefix + "action.CANCEL";
    private static final String action_load_playlist = prefix + "action.LOAD";
    private static final String action_expand_playlist = prefix + "action.EXPAND";
    private static final String action_save_playlist = prefix + "action.SAVE";
    private static final String broadcast_prefix = prefix + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so receivers must register with the local manager to get
     * them.
     */
    private static final String broadcast_playlist_loaded = broadcast_prefix + "PLAYLIST_LOADED";
    private static final String broadcast_playlist_not_loaded = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcast_playlist_expanded = broadcast_prefix + "PLAYLIST_EXPANDED";
    private static final String broadcast_playlist_saved = broadcast_prefix + "PLAYLIST_SAVED";
    private static final String broadcast_error = broadcast_prefix + "ERROR";
    /**
     * Carries PlaylistStatus.name(), so receivers turn it back with PlaylistStatus.valueOf.
     */
    static final String extra_status = extra_prefix + "STATUS";
    static final String extra_filename = extra_prefix + "FILENAME";
    private static final String extra_playlist_id = extra_prefix + "PLAYLIST_ID";
    private static final String extra_files_res_id = extra_prefix + "FILES_RES_ID";
    private static final String extra_titles_res_id = extra_prefix + "TITLES_RES_ID";
    private static final String extra_descriptions_res_id = extra_prefix + "DESCRIPTIONS_RES_ID";
    private static final String extra_track_types_res_id = extra_prefix + "TRACK_TYPES_RES_ID";
    @SuppressWarnings("WeakerAccess")
    static final String extra_max_age_millisecs = extra_prefix + "MAX_AGE_MILLISECS";
    private static final String extra_save_after_expanding = extra_prefix + "SAVE_AFTER_EXPANDING";
    private static final String storage_key_status = "STATUS";
    /**
     * For example "com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.", minus its final ".", names
     * the SharedPreferences file.
     */
    private static final String storage_file = prefix.substring(0, prefix.length() - 1);

    /**
     * These volatile fields are written by onStartCommand on the main thread and read by the
     * worker thread, so each write is seen without locking.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by both loadPlaylist and savePlaylist, so cancel and onDestroy act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance of the service for as long as the process lives,
     * and is reachable through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio99427_PlaylistManager()
    {
        super("Radio99427_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so any saved file is accepted however old; pass it to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(action_load_playlist, null, context, Radio99427_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws IOException.
     * On cancel or loader failure no status is set, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load so that the age compares the saved timestamp with the time
                // of the request.
                long startLoadMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    boolean tooOld = false;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before the start,
                    // age is 90000000, which exceeds maxAge, so the status becomes STALE. A
                    // negative age, meaning a timestamp after the start, is also treated as stale.
                    long age = startLoadMillisecs - loader.timestamp;

                    // A max age of 0 or less skips the check entirely.
                    if (maxAge > 0)
                    {
                        if ((age < 0) || (age > maxAge))
                        {
                            tooOld = true;
                        }
                    }

                    if (tooOld)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it;
                // the other order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper app)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = app.getSharedPreferences(storage_file, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(storage_key_status))
            {
                String status = preferences.getString(storage_key_status, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper app)
    {
        return (getStatus(app) == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix()
    {
        return prefix;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request will read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted value rather than the
     * field, so any component with an application context can call it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper app)
    {
        PlaylistStatus status = getStatus(app);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper app)
    {
        PlaylistStatus status = getStatus(app);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set once here; every broadcast method depends on it, so none can run before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so that an in-progress save is not marked
        // cancelled. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Keeps the field and the preferences file in step; commit writes synchronously, so getStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(storage_key_status, value);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(storage_file, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, adding the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(broadcast_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status, status.name());

        if (filename != null)
        {
            intent.putExtra(extra_filename, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(extra_playlist_id, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action_load_playlist.equals(action))
            {
                // Set before the filename is checked, so pollers see that work has started even
                // for a request that is rejected at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_filename);
                final long maxAge = intent.getLongExtra(extra_max_age_millisecs, 86400000);

                // A null or empty filename ends the request with ERROR_LOADING and no load is
                // tried.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority over a returned playlist: the result is dropped,
                    // currentPlaylist is left as it was, and CANCELLED_LOADING is reported.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_playlist_loaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist, which a later expand
                        // then uses as its source.
                        currentPlaylist = playlist;
                        broadcast.putExtra(extra_filename, filename);
                        broadcast.putExtra(extra_playlist_id, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_playlist_not_loaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure or cancellation.
                        broadcast.putExtra(extra_status, status.name());
                        broadcast.putExtra(extra_filename, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (action_expand_playlist.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Copied into a local so that a setCurrentPlaylist call during the expand cannot
                // swap the source partway through.
                final Playlist source = currentPlaylist;

                if (source != null)
                {
                    playlistId = source.id;

                    // Each id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(extra_files_res_id, 0);
                    final int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
                    final String filename = intent.getStringExtra(extra_filename);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else
                    {
                        Resources res = null;

                        if (source != null)
                        {
                            res = getResources();
                        }

                        if (res != null)
                        {
                            // Kept in a field so that a cancel arriving on the main thread can
                            // reach it during expand.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                // The source's description, category, author and image URL are
                                // copied first so the expanded playlist keeps them.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during the build overrides the built playlist. A cancel
                    // already reported before the build is not reported again.
                    if ((status != PlaylistStatus.CANCELLED_EXPANDING) && (expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, while currentPlaylist and
                            // the broadcast get the expanded one.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_playlist_expanded);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source, so a later save
                                // request writes the expanded form.
                                currentPlaylist = playlist;
                                broadcast.putExtra(extra_playlist_id, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding)
                            {
                                // Runs within the same request, so receivers get the expanded
                                // broadcast first and then a saved or error broadcast.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            // Reached when expansion yields no playlist without being cancelled.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // No current playlist to expand, so the error goes out with a null playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (action_save_playlist.equals(action))
            {
                // Set before the save starts so that onDestroy does not cancel the loader while it
                // writes.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(extra_filename);
                savePlaylist(playlist, filename);
            }
            else if (action_cancel.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reports ERROR_SAVING for a null playlist, a null or empty filename, or an IOException;
     * otherwise reports SAVED and broadcasts the filename. The loader field is replaced by one
     * that wraps the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_playlist_saved);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_filename, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancelled flag is never cleared in this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action_cancel.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any expander that is still pending or
                // running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
