/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding the current playlist from string-array resources, and saving it to a
 * file. Each job records its progress through setStatus, which keeps the status in a field and
 * also commits it to private shared preferences, so static helpers such as readStatus can query it
 * from other components. Results go out as local broadcasts carrying a filename, a playlist id or
 * a status name. A successful load or expand replaces the static currentPlaylist. A cancel intent
 * is caught in onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99445_PlaylistManager extends IntentService {

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name is turned back into the
	 * enum with valueOf, which throws IllegalArgumentException if the name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlevan.usaclassicrock.Radio99445.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = 
				PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";

	/**
	 * Stores a max age of 0, which loadPlaylist treats as accepting a playlist of any age. Without
	 * this extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent theIntent = new Intent(ACTION_LOAD, null, context, 
				Radio99445_PlaylistManager.class);
		theIntent.putExtra(
				"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", 
				filename);
		long maxAge = 0;
		theIntent.putExtra(
				"com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
		return theIntent;
	}

	public Radio99445_PlaylistManager() {
		super("Radio99445_PlaylistManager");
	}

	/**
	 * Keeps the loader in the field so onStartCommand and onDestroy can cancel it mid-load.
	 * Returns null when the load is cancelled, fails, is stale or throws. If the loader only
	 * reports failure or cancellation without throwing, the status stays at whatever the caller
	 * set, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the age. Example: maxAge 86400000 and a timestamp two hours old gives age
				// 7200000, which is FRESH. A timestamp in the future gives a negative age, which
				// is STALE whenever maxAge is positive.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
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
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The shown code never clears this flag, so once a cancel arrives it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read their status from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// A local broadcast manager keeps every result broadcast inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Reads the persisted status rather than the instance field, so callers can use it without
	 * holding a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = 
		"com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Shared static state: the LOAD and EXPAND jobs replace it, and EXPAND and SAVE read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The loader is left untouched while the status is SAVING, so a save in progress is not marked
	 * cancelled when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING)
				&& (this.loader != null) 
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) 
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Uses a one-day limit when the intent has no max-age extra.
				final long maxAge = 
					intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled 
							|| ((loader != null) && loader.isCancelled()) 
							|| ((this.expander != null) 
									&& this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The not-loaded broadcast carries the status name, for example NOT_FOUND
						// or STALE, so receivers can tell why the load failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static playlist so that later writes to currentPlaylist
				// do not change the input halfway through expansion.
				final Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four ids.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If save is also requested,
					// savePlaylist then rejects the null filename with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources res = null;
						res = getResources();
						if (res != null) {
							this.expander = 
								new Playlist.PlaylistExpander(inputPlaylist.id, 
										inputPlaylist.name);
							if (this.expander != null) {
								final String[] filenames = 
									res.getStringArray(filesResId);
								final String[] titles = 
									res.getStringArray(titlesResId);
								final String[] descriptions = 
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								this.expander.description = 
									inputPlaylist.description;
								this.expander.author = 
									inputPlaylist.author;
								this.expander.category = 
									inputPlaylist.category;
								this.expander.artworkUrl = 
									inputPlaylist.artworkUrl;
								outputPlaylist = 
									this.expander.expand(filenames, titles, 
											descriptions, trackTypes).build();
							}
						}
					}
					// Expander cancellation takes priority over a built output, in the same way as
					// in the LOAD branch.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The expanded playlist is saved on the same worker pass, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist inputPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inputPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// no need to do anything; onStartCommand() takes care of it.
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader held in the loader field. onDestroy skips that loader
	 * while the status is SAVING, but a cancel intent still marks it cancelled.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field, so each caller calls setStatus before broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus run from another thread sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		putStatus("STATUS", newValue);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
			getSharedPreferences("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager", 
					MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
	 * interrupt the job currently running in onHandleIntent. The cancel intent is still handed to
	 * super, and it later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
							  int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
