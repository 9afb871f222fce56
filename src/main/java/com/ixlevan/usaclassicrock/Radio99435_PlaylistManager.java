/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND and SAVE intents, while
 * CANCEL is handled in onStartCommand on the main thread so it can reach work already in progress.
 * Each step's status is written both to a field and to SharedPreferences, so the static getStatus
 * and is… helpers can read it from any Context without a service instance. Results go out as local
 * broadcasts whose actions start with PREFS_NAME. The static currentPlaylist links the steps: a
 * successful LOAD or setCurrentPlaylist must come first, because EXPAND and SAVE work on it.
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

public class Radio99435_PlaylistManager extends IntentService {
	/**
	 * Serves as both the SharedPreferences file name and the start of every broadcast action sent
	 * here.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99435.PlaylistManager";
	private static final String ACTION_PREFIX = "com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.action.";
	private static final String PLAYLIST_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so it is shared across service instances in the process. It is replaced only by a
	 * successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

	public Radio99435_PlaylistManager() {
		super("Radio99435_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when the max age is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "LOAD",
				null, context, Radio99435_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't care how old
		return intent;
	}
    
    /**
     * Returns null when the data is stale or missing, when loading fails with an IOException, or
     * when the loader reports cancelled or failed. In the last two cases no status is set here, so
     * it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;

    	loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age is over the limit, so the result is STALE and null. A
					// negative age, from a timestamp later than now, is also treated as stale.
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						// Don't load if data is too stale, according to caller.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Data is pretty fresh, so we'll use it.
						playlist = loader.getPlaylist(this);
						// FRESH is stored before AudioService is told, so a status read during
						// that call already shows FRESH.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PLAYLIST_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Receivers can match the broadcast actions against this prefix, for example getPrefix() +
	 * "broadcast.PLAYLIST_SAVED".
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The new loader replaces the field so onDestroy can see it. onDestroy leaves it alone
    		// while the status is SAVING.
    		loader = new PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				success = true;
    			}
    			catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
    	}
    	else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
	}
    
    /**
     * Updates the field used by the outgoing broadcasts and also the stored copy read by the
     * static queries.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFS_NAME + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is readable before the caller sends its
     * broadcast.
     */
    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}    	
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFS_NAME + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// Skips cancelling the loader while a save is running, so the save can finish. Otherwise a
    	// pending or running loader is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    		loader.state = LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD" + "").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the extra is absent. createLoadIntent
            	// always supplies 0.
            	long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
        		if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, max_age_millisecs);
        		}
        		else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        			return;
        		}

				// Also counts as cancelled any expander left cancelled by an earlier EXPAND,
				// because the field is never cleared.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
				}
				else if (playlist != null) {
	        		if (playlist != null) {
	        			Intent intentOut = new Intent();
	        			intentOut.setAction(PREFS_NAME + ".broadcast.PLAYLIST_LOADED");
	        			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist changes only on this success path, so a failed load
	        			// keeps the previous playlist.
	        			currentPlaylist = playlist;
	        			intentOut.putExtra(EXTRA_FILENAME, filename);
	        			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(intentOut);
	        		}
				}
				else {
					Intent intentOut = new Intent();
        			intentOut.setAction(PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
        			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
        			// loader failed.
        			intentOut.putExtra(EXTRA_STATUS, status.name());
        			intentOut.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(intentOut);
				}
            }
            else if ((ACTION_PREFIX + "EXPAND" + "").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expands whatever playlist is current, so a LOAD or setCurrentPlaylist must have
            	// run first.
            	Playlist playlistIn = currentPlaylist;
            	String playlistId = null;
            	if (playlistIn != null) {
            		playlistId = playlistIn.id;
                	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving happens only if the flag is set and the filename is not empty. A null
                	// filename passes this test, but savePlaylist then rejects it and reports
                	// ERROR_SAVING.
                	boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistIn.id);
    	        		return;
					}
					else if (playlistIn != null) {
                    	Resources res = getResources();
                    	if (res != null) {
		                	expander = new PlaylistExpander(playlistIn.id, playlistIn.name);
		                	if (expander != null) {
		                		String[] files = res.getStringArray(files_res_id);
		                		String[] titles = res.getStringArray(titles_res_id);
		                		String[] descriptions = res.getStringArray(descriptions_res_id);
		                		String[] track_types = res.getStringArray(track_types_res_id);
		                		// Copies the timing and options across, so the expanded playlist
		                		// keeps the input's schedule.
		                		expander.startTime = playlistIn.startTime;
		                		expander.stopAt = playlistIn.stopAt;
		                		expander.endTime = playlistIn.endTime;
		                		expander.options = playlistIn.options;
		                		// The four resource arrays are passed in this order. build()
		                		// returns a new Playlist and leaves playlistIn as it was.
		                		playlist = expander.expand(files, titles, descriptions, track_types).build();
		                	}
                    	}
					}
	        		
	        		// expander.cancel() from onStartCommand can cut expansion short. This check
	        		// takes priority over any result that was built.
	        		if (expander != null && expander.isCancelled()) {
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistId);
					}
	        		else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(playlistIn);
		        		if (playlist != null) {
		        			Intent intentOut = new Intent();
		        			intentOut.setAction(PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED");
		        			intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = playlist;
		        			intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(intentOut);
		        		}
		        		// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
		        		// before SAVED or the save error.
		        		if (save_after)
	        				savePlaylist(playlist, filename);
	        		}
	        		else {
    	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, playlistId);
	        		}
            	}
            	else {
	            	// With no current playlist there is no id, so the error broadcast carries
	            	// neither extra.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ((ACTION_PREFIX + "SAVE" + "").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
            else if ((ACTION_PREFIX + "CANCEL" + "").equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && (ACTION_PREFIX + "CANCEL" + "").equals(intent.getAction())) {
    		// Nothing in this class resets the flag, so later intents handled by this same
    		// instance also see it.
    		this.cancelled = true;
	    	if (loader != null) {
	    		loader.state = LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
    	}
    	// The CANCEL intent is still queued, and onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
