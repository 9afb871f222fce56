/*
 * Runs playlist jobs one intent at a time on a background worker. Load reads a file through
 * PlaylistLoader and checks its age. Expand merges string-array resources into the loaded playlist
 * through PlaylistExpander and may then save it. Save writes the loaded playlist to a file.
 * Results pass through the static loadedPlaylist and local broadcasts, and each status change is
 * committed to shared preferences so other components can poll it through readStatus. Cancel
 * intents act at once on the main thread in onStartCommand, which flags the loader and expander
 * that the worker checks.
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

public class Radio99450_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built on this station-specific prefix, and it also names the
	 * shared-preferences file, so the persisted status belongs to this station's manager.
	 */
	static final public String ACTION_PREFIX = "com.ixlevan.usaclassicrock.Radio99450.PlaylistManager";
	// extras use a prefix without the station name
	static final public String EXTRA_PREFIX = "com.ixlevan.usaclassicrock.PlaylistManager";
	
	static final public String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	static final public String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static final public String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static final public String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	static final public String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	static final public String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final public String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final public String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final public String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	static final public String EMPTY_STRING = "";
	static final public String KEY_STATUS = "STATUS";
	static final public String PREFERENCES_NAME = ACTION_PREFIX;
	
	/**
	 * Static, so it outlives each service instance. A successful load or setLoadedPlaylist sets
	 * it, a successful expand replaces it, and expand and save read it.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * onStartCommand and onDestroy write these on the main thread while the worker thread reads
	 * them, hence volatile. cancelled is only ever set to true, so after a cancel, every later
	 * load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any file that loads without failing
	 * is accepted; without the extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio99450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is an enum name
	 * written by persistStatus, and valueOf throws IllegalArgumentException for any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	public Radio99450_PlaylistManager() {
		
		super("Radio99450_PlaylistManager");
	}

	/**
	 * The trailing dot makes the result a prefix of every ACTION_ and BROADCAST_ name above.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio99450_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Returns the playlist only when the loader finishes neither cancelled nor failed and the data
	 * is young enough; otherwise it returns null. Example: with a max age of 86,400,000 ms and a
	 * timestamp 90,000,000 ms before now, the age exceeds the limit, giving STALE and null; a
	 * future timestamp gives a negative age, which is also STALE. A cancel or failure that throws
	 * nothing leaves the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		
		Playlist result = null;
		try {
			loader = new PlaylistLoader(); 
			if (loader != null) {
				// now is taken before the read, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageInMilliseconds = now - loader.timestamp;
					if (maxAgeInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeInMilliseconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING. Otherwise
	 * the status goes to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an
	 * error broadcast when the write throws. The new loader replaces the field, so onDestroy sees
	 * this one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || EMPTY_STRING.equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// loader saves the playlist to the file
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is set first and then committed to preferences; broadcastError reads the field, so
	 * it must be set before any error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// persist the status in the shared preferences
		persistStatus(KEY_STATUS, this.status);
	}
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	/**
	 * commit() writes synchronously, so the status is stored before setStatus returns.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts as loading too, so isLoading and isSavingOrExpanding both report true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * broadcaster is created here because a service's onCreate runs before any intent reaches
	 * onHandleIntent, which sends through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// get a reference to the local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A running or pending loader is flagged cancelled except while the status is SAVING, which
	 * leaves an in-progress save alone.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// mark the loader as cancelled
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// A pending or running expander is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Method that processes all Intent messages sent to the service on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Dispatches on the action; a null intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !EMPTY_STRING.equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// This is checked after loading, so a cancel that arrived during the read wins
					// over its result; the expander flag covers a cancel sent during an earlier
					// expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,  null);
					} else 
						if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// The static field is set before sending, so a receiver can fetch the
							// new playlist with getLoadedPlaylist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the new playlist as the loaded playlist static member variable
							Radio99450_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME,  filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,  loadedPlaylist.id); 
							
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// notify activity playlist could not be loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS,  status.name());
						broadcast.putExtra(EXTRA_FILENAME,  filename);
						
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already stored by a load or by setLoadedPlaylist.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					
					String savedPlaylistId = playlist.id;
					// A missing id extra becomes 0, which getStringArray cannot resolve, so
					// callers must pass all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !EMPTY_STRING.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlist.id);
						return;
					} else if (playlist != null) {						
						
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
							
								// get the String arrays from the application's resources
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								PlaylistExpander expander = this.expander;
								// The expander is seeded with the loaded playlist's own lists
								// before expand receives the resource arrays. build() yields a new
								// Playlist, and loadedPlaylist is replaced only on the success
								// path below.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								
							}
						}
						
					}
					// check again whether expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// loadedPlaylist is swapped before the broadcast, so receivers and the
							// optional save both see the expanded playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the new playlist as the loaded playlist static member variable
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.id);
							
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// playlist is not loaded, hence, cannot be expanded
					broadcastError(null,  null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist either sets SAVING again or replaces it with ERROR_SAVING when
				// there is no loaded playlist or no filename.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				 
				// do nothing if we receive a cancel intent, onStartCommand handles this case
			}
		}
	}
	
    // The onStartCommand handles intent messages sent to startService
    // and processes them immediately on the main thread, bypassing
    // the handleMessage queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	
            	// This runs on the main thread while the worker may be mid-job, so it flips the
            	// volatile flags the worker checks after load and expand, then calls stopSelf().
            	cancelled = true;
        		if (loader != null) {
        			loader.state = PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
            	stopSelf();
            }
        }
        // Calling the superclass method queues the intent
        // for processing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
