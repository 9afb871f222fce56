/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and may reject it as stale, EXPAND builds a larger playlist from the static current
 * playlist plus four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences under the key
 * STATUS, so static helpers such as isExpanding can query it from any component. Results go out as
 * local broadcasts whose EXTRA_STATUS reads the field, so each path sets the status before
 * broadcasting. CANCEL is handled in onStartCommand, before queuing, and flags the running loader
 * and expander.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves
 * {@link Playlist playlists}.
 * <p>
 * Broadcasts are sent through the local broadcaster when an action has
 * completed or failed. The current status is also stored in the shared
 * preferences.
 * </p>
 */
public class Radio99449_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.SAVE";
	
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID"; 
	public static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread but cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Replaced at each expansion; onStartCommand and onDestroy cancel whichever instance is
	 * current.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives this service instance: LOAD and EXPAND replace it on success, SAVE
	 * and EXPAND read it, and other components use the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
	 * the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set when CANCEL arrives and never cleared, so any later LOAD or EXPAND handled by this same
	 * instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast goes through it, so results stay inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	

	public Radio99449_PlaylistManager() {
		super("Radio99449_PlaylistManager");
	}
	

	/**
	 * A convenience method for creating a {@code LOAD} intent that loads the
	 * playlist regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the staleness check.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio99449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Attempts to load a playlist if maxAgeMillis is not positive or the
	 * age of the playlist is between zero and maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load(), so age is measured from the start of the load,
				// not its end.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null and leaves the status as it was, for the caller to report a cancelled
				// loader. load() sets the failed state only where it throws, caught below.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return result;
				long age = currentTimeMillis - playlistLoader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the
				// limit and the playlist is STALE. A timestamp in the future gives a negative age
				// and is also STALE. A maxAgeMillis of 0 or below skips the check.
				if (maxAgeMillis > 0L	&& (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				// Do the actual work of loading
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only after FRESH is stored, and only for a playlist that
				// passed the age check.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must precede the IOException one, because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	/**
	 * Reads the stored status so callers outside the service can check it, returning UNKNOWN when
	 * no STATUS entry exists. The stored string must be a PlaylistStatus name, because valueOf
	 * throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	public static String getPrefsName() {
		return "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.";
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saves through a new loader wrapping the playlist. A null playlist, a null or empty filename,
	 * or an IOException each end in ERROR_SAVING and an error broadcast carrying the filename.
	 * Success stores SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Updates the field and the stored preference together, so checks inside the service and
	 * getStatus from other components agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	
	
	/**
	 * Broadcasts the fact that the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	private void putStatusPref(String key, PlaylistStatus theStatus) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, theStatus.name());
				// commit() writes synchronously, so the new status is stored before any following
				// broadcast and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts the {@link PlaylistStatus} along with the filename or playlist ID
	 * (whichever is not null) depending on whether the action was a loading/saving
	 * action or an expanding action.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set status first, since this reads the field at send time.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so a write in progress keeps going. Otherwise a
		// running or pending loader is marked CANCELLED, which the LOAD branch then reports as
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || 
				playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns. A cancelled loader,
					// or an expander cancelled earlier, also counts as cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the static current playlist before the
							// broadcast, so receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS gives the reason the load produced nothing, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so the base stays the same through this expansion even if
				// currentPlaylist is replaced meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id; // used in the error broadcasts
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so the EXPAND intent
					// must carry all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename forces false. With a null filename the flag is still
					// read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) { // set saveAfterExpanding to what value is in the Intent
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, Boolean.FALSE.booleanValue());
					}
					// BEGIN EXPANSION
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand() runs so a CANCEL arriving
							// meanwhile can reach it.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.artist = basePlaylist.artist;
								expander.imageUrl = basePlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// END EXPANSION
					// CHECK IF EXPANDER WAS CANCELLED
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// CHECK EXPANSION RESULT
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, while the expanded one replaces
						// currentPlaylist and goes out in the broadcast.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before super queues the intent, so work already running
				// on the worker thread sees the flag at once. The CANCEL intent does nothing when
				// onHandleIntent handles it later.
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
