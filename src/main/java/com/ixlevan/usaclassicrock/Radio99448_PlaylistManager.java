/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * file with a Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An
 * expand builds a new playlist from string-array resources with a Playlist.PlaylistExpander,
 * starting from the static currentPlaylist, and may then save it. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can read it from any context. Cancel requests are acted on in
 * onStartCommand, outside the queue, by marking the active loader and expander cancelled.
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
public class Radio99448_PlaylistManager extends IntentService {

	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences file and key that hold the name of the last PlaylistStatus, written by putStatus
	 * and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Loader and expander of the request in progress. They are volatile because onStartCommand and
	 * onDestroy run on the main thread and cancel them while the worker thread is using them;
	 * savePlaylist also replaces fileStore with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance. It is replaced when a load or expand broadcast is sent, it is read
	 * by EXPAND and SAVE, and setCurrentPlaylist can set it directly.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that asks this service to load the playlist stored in
	 * the given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio99448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness test in loadPlaylist, so the file is accepted
		// however old it is.
		final long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	public Radio99448_PlaylistManager() {
		super("Radio99448_PlaylistManager");
	}
	/**
	 * Only ACTION_CANCEL sets this, and only ever to true, so every later LOAD or EXPAND on this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Prefix shared by every action and broadcast string declared above.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent reaches onHandleIntent, because every broadcast helper sends
		// through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a load is
		// marked cancelled. A pending or running expansion is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			final boolean loadCancellable = this.fileStore != null &&
			(this.fileStore.isPending() || this.fileStore.isRunning());
			if (loadCancellable) {
				this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		final boolean expandCancellable = this.expander != null && 
		(this.expander.isPending() || this.expander.isRunning());
		if (expandCancellable) {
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
				// Applies only when the intent has no max-age extra: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				final long defaultMaxAgeMs = 1000 * 60 * 60 * 24; // 1 day
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMs);
				// A null or empty filename ends the request as ERROR_LOADING without touching any
				// file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked after loading, so a cancelled request reports
					// CANCELLED_LOADING even when loadPlaylist returned a playlist, and that
					// playlist is neither broadcast nor made current.
					if (this.cancelled || 
						(this.fileStore != null && this.fileStore.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The not-loaded broadcast carries the status that loadPlaylist left,
							// such as STALE or NOT_FOUND, so receivers can tell why.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist oldPlaylist = Radio99448_PlaylistManager.currentPlaylist;
				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// come first; otherwise the request ends as ERROR_EXPANDING.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				// A missing resource-id extra reads as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after the expansion needs both the flag and a filename other than "". A
				// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.folder);
						if (this.expander != null) {
							final String files[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							// The new expander starts from the old playlist's id and folder and
							// takes its four URLs before expand runs on the resource arrays.
							this.expander.filesUrl = oldPlaylist.filesUrl;
							this.expander.titlesUrl = oldPlaylist.titlesUrl;
							this.expander.descriptionsUrl = oldPlaylist.descriptionsUrl;
							this.expander.trackTypesUrl = oldPlaylist.trackTypesUrl;
							playlist = this.expander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander's cancel flag is checked first, so a cancel that arrives during
				// expand wins over a successfully built playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the old playlist here, before the broadcast below
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					// The save runs after the broadcast, so its SAVING, then SAVED or
					// ERROR_SAVING, status follows EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if that is null, or the filename is null
				// or empty, the result is ERROR_SAVING.
				final Playlist playlist = Radio99448_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * These checks read the stored status rather than the field, so they work from any context,
	 * including when no service instance exists. EXPANDING counts as loading, and it also counts
	 * as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored name is mapped
	 * back through PlaylistStatus.valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, 
			MODE_PRIVATE);
		if (sharedPrefs != null && 
			sharedPrefs.contains(PREF_KEY_STATUS)) 
		{
			final String statusName = sharedPrefs.getString(
			PREF_KEY_STATUS, unknown.name());
			return PlaylistStatus.valueOf(statusName);
		} else {
			return unknown;
		}
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh
	 * enough. Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist loadResult = null;
		this.fileStore = new Playlist.PlaylistLoader();
		if (this.fileStore != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				final boolean loadCancelled = this.fileStore.isCancelled();
				final boolean fileError = this.fileStore.isFailed();
				long fileAge = -1;
				if (!loadCancelled && !fileError) {
					// Age is measured from the moment before load began. For example, with
					// maxAgeMs 86,400,000, a file stamped 90,000,000 ms earlier has age 90,000,000
					// > 86,400,000, so status becomes STALE and null is returned. A timestamp
					// later than currentTime gives a negative age, which is also treated as too
					// old.
					fileAge = currentTime - this.fileStore.timestamp;
					final boolean maxAgeEnabled = maxAgeMs > 0;
					final boolean existingIsTooOld = 
						fileAge < 0 || fileAge > maxAgeMs;
					if (maxAgeEnabled && existingIsTooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadResult = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the load here, before the cancel check in
						// onHandleIntent and before the loaded broadcast sets currentPlaylist.
						AudioService.onPlaylistLoaded(loadResult);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadResult;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean cannotSave = playlist == null ||
			filename == null || "".equals(filename);
		if (cannotSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVING);
		// Replacing fileStore points any later cancel at this saving loader; onDestroy leaves it
		// alone while the status is SAVING.
		this.fileStore = new Playlist.PlaylistLoader(playlist);
		if (this.fileStore == null) {
			return;
		}
		try {
			this.fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored value equal. commit writes synchronously, so a readStatus
	 * call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		Radio99448_PlaylistManager.this.status = newStatus;
		putStatus(PREF_KEY_STATUS, Radio99448_PlaylistManager.this.status);
	}

	private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the new one.
			Radio99448_PlaylistManager.currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio99448_PlaylistManager.currentPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status in effect when the broadcast is sent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when they are non-null, while EXTRA_STATUS is
		// always present.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String name, PlaylistStatus value) {
		final SharedPreferences sharedPrefs = this.getSharedPreferences(
			PREFS_NAME, 
			MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, while
			// onHandleIntent works through earlier intents in order. Acting here lets a cancel
			// reach the running request instead of waiting behind it. The intent is still passed
			// to super, and onHandleIntent ignores it when it comes up.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileStore != null) {
					this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code provide the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Radio99448_PlaylistManager.currentPlaylist = newPlaylist;
	}	
}
