/*
 * Runs playlist load, expand and save jobs, which arrive as intents and are handled one at a time
 * on the IntentService worker thread. Cancel requests are acted on in the main thread as they
 * arrive. Each job moves a PlaylistStatus through its stages, keeping it in a volatile field and
 * committing it to shared preferences so the static status helpers can read it from any context.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that later expand and save jobs read, so a successful load or a setLoadedPlaylist call must come
 * before either of them has anything to work on.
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

public class Radio99426_PlaylistManager extends IntentService
{
    /**
     * Actions the worker dispatches on; CANCEL does its work in onStartCommand, and onHandleIntent
     * ignores it.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; STATUS carries the name of a
     * PlaylistStatus constant.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which the latest status name is committed in the SHARED_PREFS_NAME preferences.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used only when a load intent has no max-age extra; 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    static final String SHARED_PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager";

    /**
     * Static, so it outlives each service instance and is shared through getLoadedPlaylist and
     * setLoadedPlaylist; the expand and save jobs read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio99426_PlaylistManager()
    {
        super("Radio99426_PlaylistManager");
    }

    public static String getPrefix()
    {
        return SHARED_PREFS_NAME + ".";
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so a readable
     * saved playlist is accepted however old it is.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean loading = (status == PlaylistStatus.LOADING);
        return (loading || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean saving = status == PlaylistStatus.SAVING;
        return (saving || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
     * at once even while another job is inside onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set first so the running job's later checks see the cancel even when the loader
                // or expander field is still null.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // The CANCEL intent still goes on to super below and is queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while the status is SAVING, so a running save goes on;
        // otherwise a pending or running loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to DEFAULT_MAX_AGE_MILLISECS only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Fails before any loader is created; when the filename is null the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because a cancel can arrive from the main thread at any
                // point during the load; it replaces whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached for NOT_FOUND, STALE or ERROR_LOADING, or when the loader reported
                // failure without throwing, which leaves the status at LOADING.
                if (playlist == null)
                {
                    Intent notLoadedIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                broadcastLoaded(filename, playlist);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the job uses the same playlist even if the
                // static field changes meanwhile.
                Playlist toExpand = loadedPlaylist;
                if (toExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = toExpand != null ? toExpand.id : null;
                Playlist expandedPlaylist = null;

                // These default to 0 when absent; callers must pass the ids of four string arrays,
                // since getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set savePlaylist is still
                // called and reports ERROR_SAVING; only an empty string turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancelled expansion reports the cancellation and then returns
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (toExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before expanding so onStartCommand can cancel it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                        if (expander != null)
                        {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is built from the id and name only, so the rest of the
                            // source playlist's metadata is copied across here.
                            expander.baseUrl = toExpand.baseUrl;
                            expander.imageUrl = toExpand.imageUrl;
                            expander.genre = toExpand.genre;
                            expander.language = toExpand.language;

                            expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Tested before the null check so a cancelled expansion is reported as
                // CANCELLED_EXPANDING, whatever build returned.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // broadcastExpanded stores the expanded playlist in the static field before
                // sending, and the optional save runs only after that broadcast has gone out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(toExpand);
                broadcastExpanded(expandedPlaylist);
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);

            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before the playlist and filename are checked; savePlaylist sets SAVING again
                // and ends in SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(toSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passed. Every other path returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * the status left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try
        {
            // Sampled before the load, so the age is measured from the moment loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed())
            {
                // A positive max age rejects playlists that are too old or dated in the future
                long playlistAge = now - loader.timestamp;
                // With maxAge 86400000 and a timestamp 25 hours old, playlistAge is 90000000,
                // which is over the limit, so STALE is set and null returned; a maxAge of 0 skips
                // the check.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                // Status becomes FRESH before AudioService is told; the caller then stores and
                // broadcasts the playlist.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException one, its superclass, or a missing file
            // would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast; success broadcasts SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field makes a later cancel or onDestroy target this save's
            // loader, though onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; the static query methods read only the
     * stored one.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Stores the playlist in the static field before sending, so a receiver reacting to the
     * broadcast can fetch it through getLoadedPlaylist.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status name together with whichever of the filename and playlist id are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
