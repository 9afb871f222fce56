/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from each incoming intent's action. Every step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so other components can poll progress
 * through the static status queries. Each outcome is sent as a local broadcast carrying the file
 * name, the playlist id or the status name. The loaded or expanded playlist is kept in a static
 * field that callers reach through getCurrentPlaylist. A cancel intent is caught in onStartCommand
 * on the main thread, which flags the running loader or expander; the worker checks those flags
 * after each step.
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

public class Radio99434_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.ixlevan.usaclassicrock";

	static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio99434.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".Radio99434.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives any one service instance; the
	 * worker thread writes it and the static accessors read it with no locking.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to updateStatus; broadcastError and the not-loaded broadcast
	 * send its name, so it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio99434_PlaylistManager()
	{
		super(Radio99434_PlaylistManager.class.getSimpleName()); // "Radio99434_PlaylistManager"
	}
	
	/**
	 * Builds an explicit load intent for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistPath)
	{
		Intent result = new Intent(Radio99434_PlaylistManager.ACTION_LOAD, null, context,
			Radio99434_PlaylistManager.class);
		result.putExtra(Radio99434_PlaylistManager.EXTRA_FILENAME, playlistPath);
		result.putExtra(Radio99434_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return(result);
	}
	
	/**
	 * Returns the parsed playlist, or null when the file is missing, unreadable or stale, or when
	 * the loader was cancelled or failed; each outcome except cancel or failure sets its own
	 * status, and those two leave the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String playlistPath, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return(result);

		PlaylistStatus status = null;
		
		try
		{
			long now = System.currentTimeMillis();
			loader.load(this, playlistPath);
			if(loader.isCancelled() || loader.isFailed())
			{
				// The loader may have been cancelled or it
				// may have experienced an error
			}
			else
			{
				// Example: with maxAge 86400000 and a timestamp 25 hours before now, age is
				// 90000000, which exceeds maxAge, so the playlist is STALE; a timestamp later than
				// now gives a negative age and is also stale.
				long age = now - loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					// Stale (too old) playlist; no extra
					// parsing required, so just return
					// now
					status = PlaylistStatus.STALE;
					updateStatus(status);
					return(result);
				}

				// We found and parsed the playlist
				result = loader.getPlaylist(this);
				status = PlaylistStatus.FRESH;
				updateStatus(status);
				// AudioService gets the playlist here on the worker thread, before onHandleIntent
				// sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			}
			return(result);
		}
		catch(FileNotFoundException fnfe)
		{
			// We couldn't find the playlist
			status = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		// Reached only from the two catch blocks, so status is NOT_FOUND or ERROR_LOADING here.
		updateStatus(status);
		return(result);
	}
	
	/**
	 * Reads the status last committed by putStatus, so it reflects this service's progress from
	 * any component; returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return(status);
	}

	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status moves from SAVING to SAVED or ERROR_SAVING, with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath)
	{
		if(playlist == null || playlistPath == null || "".equals(playlistPath))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;

		try
		{
			loader.save(this, playlistPath);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistPath);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
		}
	}

	/**
	 * Sets the in-memory field and persists it, so the instance value and readStatus agree.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String playlistPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_FILENAME, playlistPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after updateStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name with the error, plus the path and id only when non-null;
	 * callers set the failure status first, so receivers see it rather than the earlier
	 * in-progress state.
	 */
	private void broadcastError(String playlistPath, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_STATUS, status.name());
		if(playlistPath != null)
			broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_FILENAME, playlistPath);
		if(playlistId != null)
			broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	/**
	 * These queries read only the persisted status, so they need no reference to a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any outstanding loads or expansions
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, while the loader above is left running
		// during SAVING because the same loader field holds the saver.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before the path is checked, so isLoadingOrExpanding reports the
			// request at once.
			updateStatus(PlaylistStatus.LOADING);

			String playlistPath = intent.getStringExtra(Radio99434_PlaylistManager.EXTRA_FILENAME);
			// Maximum age defaults to one day
			long maxAge = intent.getLongExtra(Radio99434_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(playlistPath == null || "".equals(playlistPath))
			{
				// The "loading" step failed; report failure
				// now
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistPath, null);
				return;
			}
		
			Playlist playlist = loadPlaylist(playlistPath, maxAge);

			// Checked before the null test, so a cancelled load reports CANCELLED_LOADING through
			// the error broadcast instead of a not-loaded broadcast; the cancelled flag is never
			// cleared in this class, so once set it applies to every later request this instance
			// handles.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistPath, null);
				return;
			}
			
			if(playlist == null)
			{
				// The playlist was not loaded; report
				// failure now
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING,
				// or LOADING when the loader failed or was cancelled without an exception.
				broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_FILENAME, playlistPath);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			// The playlist was loaded; broadcast a message
			// to any receivers
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_FILENAME, playlistPath);
			broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		
		if(ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist sourcePlaylist = currentPlaylist;
			Playlist playlist;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String playlistPath;
			String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;
			if(sourcePlaylist == null)
			{
				// Nothing to expand without a current
				// playlist
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Read the ids of the string array resources
			// the playlist is expanded from
			boolean saveAfterExpanding = false;
			playlist = null;
			// Absent extras default to 0, which is not a valid resource id, so getStringArray
			// below would throw Resources.NotFoundException; callers must supply all four array
			// ids.
			filesResId = intent.getIntExtra(Radio99434_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(Radio99434_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(Radio99434_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(Radio99434_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			playlistPath = intent.getStringExtra(Radio99434_PlaylistManager.EXTRA_FILENAME);

			// A null path passes this test, so the save flag is still read and savePlaylist later
			// reports ERROR_SAVING for the null path; only an empty path skips saving.
			if(!"".equals(playlistPath))
				saveAfterExpanding = intent.getBooleanExtra(Radio99434_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if(sourcePlaylist != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if(expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.key = sourcePlaylist.folder;
						expander.key = sourcePlaylist.folder;
						expander.name = sourcePlaylist.name;
						expander.extra = sourcePlaylist.extra;
						// Until build returns, currentPlaylist still holds the source playlist; it
						// is replaced only after the cancel check below passes.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives during expansion is noticed only here, after expand has
			// returned, and the built playlist is then dropped.
			if(expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if(playlist != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				
				// The playlist was expanded; pass the source
				// playlist to the AudioService then broadcast
				// a message to any receivers
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if(playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(Radio99434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the broadcast on this same worker thread, so receivers hear
				// EXPANDED before the saved or error broadcast.
				if(saveAfterExpanding)
					savePlaylist(playlist, playlistPath);

			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if(ACTION_SAVE.equals(action))
		{
			// With no current playlist, savePlaylist switches this status to ERROR_SAVING and
			// sends an error broadcast.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(Radio99434_PlaylistManager.EXTRA_FILENAME));
		}

		if(ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
			return;
		}
		return;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the worker handles it, so a cancel
	 * reaches the loader and expander while they run; the cancel intent is still queued through
	 * super, and onHandleIntent returns without acting on it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
