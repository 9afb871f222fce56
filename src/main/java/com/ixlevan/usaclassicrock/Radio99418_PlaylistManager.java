/*
 * Runs playlist work on the IntentService worker thread, handling one queued intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources with PlaylistExpander, and SAVE writes the current playlist to a file. A
 * successful load or expand is stored in the static currentPlaylist, which EXPAND and SAVE read
 * later. Every status change is written to private SharedPreferences, so other components can
 * query it through readStatus and the is... helpers. CANCEL is acted on in onStartCommand as soon
 * as it arrives, rather than waiting in the queue.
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
import com.ixlevan.usaclassicrock.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99418_PlaylistManager extends IntentService {

	/**
	 * Key of the single status entry inside this service's preferences file.
	 */
	private static final String _STATUS = "STATUS";
	
	public static final String KEY_PREFIX = "com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.";
	
	static final String ACTION_CANCEL =
			KEY_PREFIX + "action.CANCEL";
	
	static final String ACTION_EXPAND =
			KEY_PREFIX + "action.EXPAND";
	
	static final String ACTION_LOAD =
			KEY_PREFIX + "action.LOAD";
	
	static final String ACTION_SAVE =
			KEY_PREFIX + "action.SAVE";

	static final String BROADCAST_ERROR =
			KEY_PREFIX + "broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = 
			KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = 
			KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
			KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILENAME =  
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID =  
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_MAX_AGE_MILLISECS =  
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS =  
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_TITLES_RES_ID =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so a result outlives the service instance that produced it. Loads, expansions and
	 * setCurrentPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while
	 * onHandleIntent may be using it on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	
	private volatile PlaylistLoader loader;
	
	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast send
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by a CANCEL intent, and nothing shown resets it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an IntentService. 
	 */
	public Radio99418_PlaylistManager() {
        super("Radio99418_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted. Without the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio99418_PlaylistManager.ACTION_LOAD, null, context, Radio99418_PlaylistManager.class);
		intent.putExtra(Radio99418_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio99418_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, and the
	 * status records the reason in the first three cases. now is read before loading, so load time
	 * does not count toward the age. Example: with a maxAge of 86,400,000 and a file stamped 25
	 * hours before now, modAge is 90,000,000, which is greater than maxAge, so the status becomes
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long modAge = now - loader.timestamp;
					if (maxAge > 0) {
						// the file is stale if its last modified date is in the future
						// or it is older than maxAge
						if ((modAge < 0) || (modAge > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only after a fresh, successful load.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(_STATUS)) {
				String str_status = prefs.getString(_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(str_status);
			}
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	/**
	 * Replaces the shared playlist without changing the status or sending a broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching any file. Otherwise the status moves SAVING, then SAVED or ERROR_SAVING,
	 * and each outcome sends its own broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// save playlist to file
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
	
	/**
	 * Writes both the field and the preferences, so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent); 
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so each caller calls setStatus before this method.
	 * The filename and playlist id are added only when they are non-null.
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this instance, so it must exist before onHandleIntent
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed. The 
	 * service should clean up any resources it holds (threads, registered receivers, etc) at this point. 
	 * Upon return, there will be no more calls in to this Service object and it is effectively dead.
	 */
	@Override
	public void onDestroy() {
		// cancel a busy loader unless a playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, even when an expansion is meant to be
		// followed by a save.
		if ((expander != null) && 
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only
	    		// when the intent lacks the extra.
	    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	    		if ((filename == null) || ("".equals(filename))) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		} else {
	    			Playlist playlist = loadPlaylist(filename, maxAge);
	    			// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
	    			// even if a playlist came back. The expander field still refers to the last
	    			// expansion on this instance.
	    			if (cancelled ||
	    				((loader != null) && loader.isCancelled()) ||
	    				((expander != null) && expander.isCancelled()))
	    			{
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    			} else if (playlist == null) {
	    				// The status set by loadPlaylist rides along, so a receiver can tell
	    				// STALE, NOT_FOUND and ERROR_LOADING apart. A loader that failed without
	    				// throwing leaves the status at LOADING.
	    				Intent bcast = new Intent();
	    				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				bcast.putExtra(EXTRA_STATUS, status.name());
	    				bcast.putExtra(EXTRA_FILENAME, filename);
	    				broadcaster.sendBroadcast(bcast);
	    			} else if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before sending, so a receiver that calls
						// getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
		    	}
	    	} else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
		    	
		    	Playlist currentPlaylist = Radio99418_PlaylistManager.getCurrentPlaylist();
		    	if (currentPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
		    	} else {
			    	String currentPlaylistId = currentPlaylist.id;
			    	
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A missing filename gives null, which passes the "" check. If the flag is
		    		// set, savePlaylist then rejects the null name with ERROR_SAVING.
		    		boolean saveAfterExpanding = (
		    				(!"".equals(filename)) &&
		    				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			    	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			    	if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (currentPlaylist != null) { // expand playlist
			    		Resources resources = getResources();
			    		if (resources != null) {
					    	// Each id defaults to 0, and getStringArray(0) throws
					    	// Resources.NotFoundException, so all four extras must be supplied.
					    	filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					    	titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					    	trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    			expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source metadata so the built playlist keeps its name,
								// description, type and options.
								expander.name = currentPlaylist.name;
								expander.description = currentPlaylist.description;
								expander.type = currentPlaylist.type;
								expander.options = currentPlaylist.options;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
			    		}
					}
					
			    	// Checked again after expanding, because a CANCEL may arrive while expand
			    	// runs.
			    	if (cancelled || (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// Receives the playlist that was expanded, before the shared field is
				    	// pointed at the result.
				    	AudioService.onPlaylistExpanded(currentPlaylist);
				    	
				    	if (playlist != null) {
					    	Intent bcast = new Intent();
					    	bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	bcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	Radio99418_PlaylistManager.currentPlaylist = playlist;
					    	bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	broadcaster.sendBroadcast(bcast);
				    	}
	
			    		// Runs after the expanded broadcast. The status then moves on to SAVING
			    		// and then SAVED or ERROR_SAVING, which sends a second broadcast.
			    		if (saveAfterExpanding) {
			    			savePlaylist(playlist, filename);
				    	}
					} else {
				    	// Reached when expansion produced no playlist, for example when
				    	// getResources returned null.
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, currentPlaylistId);
					}
		    	}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		// Saves whatever the shared playlist holds. If none has been loaded or expanded,
	    		// savePlaylist reports ERROR_SAVING.
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	setStatus(PlaylistStatus.SAVING);
	   	    	Playlist currentPlaylist = Radio99418_PlaylistManager.getCurrentPlaylist();
		    	savePlaylist(currentPlaylist, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// the cancel request was already handled in onStartCommand(...)
	    	}
	    }
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
	    	final String action = intent.getAction();
	    	// Handled here on the main thread so the cancel can reach a load or expansion already
	    	// running in onHandleIntent.
	    	if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				// stopSelf ends the service, so onDestroy runs and intents still queued behind the
				// current one are not handled.
				stopSelf();
	    	}
		}
    	// The CANCEL intent is still passed to super, so it is queued and later reaches
    	// onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}
}
