/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and keeps the outcome in the static currentPlaylist. Each outcome is announced as a local
 * broadcast. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read progress through
 * any ContextWrapper. A CANCEL request is handled earlier, in onStartCommand, where it flags the
 * instance and cancels the loader or expander that the worker checks afterwards. Expand and save
 * work on whatever currentPlaylist holds, set by a load, an expand or setCurrentPlaylist.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlevan.usaclassicrock.Playlist.PlaylistExpander;
import com.ixlevan.usaclassicrock.Playlist.PlaylistLoader;

public class Radio99423_PlaylistManager extends IntentService {
	 
	static final String ACTION_PREFIX = "com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String EXTRA_PREFIX = "com.ixlevan.usaclassicrock.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99423.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set to true only by a CANCEL request; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
	 * main thread, read and cancel them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast send its name,
	 * so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance and is shared with getCurrentPlaylist callers;
	 * load and expand replace it, save only reads it.
	 */
	private static Playlist currentPlaylist;

	public Radio99423_PlaylistManager() {
		super("Radio99423_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences or the key are absent; a stored name is turned
	 * back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String preferenceKey = PREF_STATUS;
			if (sharedPreferences.contains(preferenceKey))
				result = PlaylistStatus.valueOf(sharedPreferences.getString(preferenceKey, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving are
	 * both true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void putStatus(String preferenceKey, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Returns the playlist only when it is fresh enough, otherwise null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed without throwing, status
	 * stays as the caller set it and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long loadStartUnixTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long localStoreAgeMillisecs = loadStartUnixTimestamp - loader.timestamp;
					// Since && binds tighter than ||, a max age of zero or less accepts any age.
					// Example: with max age 86,400,000, a store stamped 3,600,000 ms before the
					// load started gives FRESH; one stamped two days earlier, or after the start
					// (negative age), gives STALE.
					if (maxAgeMillisecs <= 0 || localStoreAgeMillisecs >= 0 && localStoreAgeMillisecs <= maxAgeMillisecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (java.io.FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying the filename, if any. Otherwise a loader wrapping the playlist writes it, followed
	 * by SAVED or ERROR_SAVING and the matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the stored file however old it is, unlike the
	 * one-day default onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio99423_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status name, so receivers can tell the kind of failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so the write is not marked
		// cancelled; a pending or running load, and an active expander, are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the request is queued, so a CANCEL takes effect while the
	 * worker is still busy; the cancel intent still goes to super and later reaches
	 * onHandleIntent, where it matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
		    
	    	this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over a loaded result: the instance flag, a cancelled
					// loader or a cancelled expander each report CANCELLED_LOADING instead of
					// LOADED.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Here status holds why no playlist came back, such as STALE or NOT_FOUND,
						// and is sent with the filename.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null
				// currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist masterPlaylist = currentPlaylist;
				
				String playlistId = null;
				Playlist newPlaylist = null;
				// The cancel flag is sampled once here; a CANCEL arriving during the expand shows
				// up through expander.isCancelled below.
				boolean cancelledExpansion = cancelled;
				
				if (masterPlaylist != null) {
					playlistId = masterPlaylist.id;
					
					int filesResId = intent.getIntExtra(Radio99423_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio99423_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio99423_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio99423_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio99423_PlaylistManager.EXTRA_FILENAME);
					// Needs the boolean extra and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio99423_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelledExpansion) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (masterPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
							if (expander != null) {
								// Each resource id defaults to 0 when its extra is missing, so the
								// caller must supply all four for these lookups to succeed.
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = masterPlaylist.description;
								expander.genre = masterPlaylist.genre;
								expander.author = masterPlaylist.author;
								expander.artworkUrl = masterPlaylist.artworkUrl;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// On cancel, newPlaylist is dropped and currentPlaylist stays the master.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(masterPlaylist);
						
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so a receiver calling
							// getCurrentPlaylist gets the expanded list.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// A save here overwrites EXPANDED with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}
	
}
