/*
 * Runs playlist loading, expansion and saving as queued work, one intent at a time on the
 * IntentService worker thread, and reports each outcome by local broadcast. Each step records a
 * PlaylistStatus in a field and in a private preferences file, so other components can poll
 * progress through readStatus and the isXxx helpers without binding to the service. A successful
 * load puts its playlist in a static field. An expand reads that field, replaces it with the
 * expanded result and can chain a save, and a save writes whatever the field holds. A cancel
 * intent is caught in onStartCommand on the main thread, so it can flag the running loader or
 * expander before the queue reaches it.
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
 * Callers start it with intents built from the action and extra constants below; a LOAD, or a call
 * to setLoadedPlaylist, must come before EXPAND or SAVE has a playlist to work on.
 */
public class Radio99433_PlaylistManager extends IntentService {
	
    /**
     * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy checks it to let a save finish, and
     * error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent and never reset in this class, so every later load or expand handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; LOAD, EXPAND and SAVE all share it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate; every broadcast goes through it, so no broadcast method can run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Intent actions
    private static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.CANCEL";
    
    // Extras
    private static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with DEFAULT_MAX_AGE_MILLISECS as the fallback when absent; 0 or any negative value
     * turns the staleness check off, since loadPlaylist only checks ages when the limit is above
     * 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status name so receivers can tell NOT_FOUND, STALE, ERROR_* and CANCELLED_*
     * outcomes apart.
     */
    private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
    
    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load is not cancelled but yields no playlist: stale, missing, unreadable, or a
     * loader that reported failure.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for cancellations, an empty filename on load, and expand or save failures; an I/O
	 * failure during a load goes out as PLAYLIST_NOT_LOADED instead.
	 */
	private static final String ACTION_ERROR = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.ERROR";
    
	// Our SharedPreferences file
    private static final String LOCALPREFS = "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager";
    
	// Our default max. playlist age = 1 day (24 hours) in millisecs.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static helper method to build a LOAD playlist intent.
     * @param context A Context.
     * @param filename The filename of the playlist to load.
     * @return The built intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
    	// The explicit component class routes the intent to this service, and the action picks the
    	// branch in onHandleIntent.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio99433_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max. age of 0 disables the staleness check.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the name
	 * labels the worker thread, and the initial UNKNOWN is held in memory only, not persisted.
	 */
	public Radio99433_PlaylistManager() {
        super("Radio99433_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing or unreadable, or the loader
     * is cancelled or failed; each case sets its own status except a cancelled or failed loader,
     * which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
            	// Taken before load, so the time spent reading the file does not count toward the
            	// playlist's age.
            	long dateNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Get the "saved" date recorded for this playlist and see whether
					// it is too long in the past ie. the recorded date is out of date.
					long age = dateNow - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					// Only reached for a fresh playlist; AudioService hears about it before
					// onHandleIntent sends the LOADED broadcast.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it; a missing file gets its own status and no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return playlist;
	}
    
    /**
     * Returns UNKNOWN if nothing has been stored yet; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(LOCALPREFS, Context.MODE_PRIVATE);
       	if (prefs != null) {
       		// Note: assume that the status exists as a string.
       		if (prefs.contains("STATUS")) {
       			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       		}
       	}
       	return status;
    }
    
    /**
     * Every action and broadcast string in this class starts with this prefix; the extras do not,
     * because their names lack the Radio99433 segment.
     */
    public static String getActionPrefix(){
    	// Note: at present all Intents use the default category, so there's no need
        // to prefix the category.
    	return "com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.";
    }
    
    /**
     * Lets another component install a playlist, so a later EXPAND or SAVE can work without a
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING; the
     * return after a successful save keeps that path from falling through to the error broadcast
     * below.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
	        	try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
    	}

    	// Error case.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

    /**
     * Keeps the in-memory field and the persisted value in step, so the broadcasts and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
	}
    
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/***
	 * Save the status to our preferences file so that other components can check
	 * when loading or expanding is finished.
	 * @param key The preferences key.
	 * @param status The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(LOCALPREFS, Context.MODE_PRIVATE);
       	if (prefs != null) {
       		SharedPreferences.Editor editor = prefs.edit();
       		if (editor != null) {
       			editor.putString(key, status.name());
       			// commit writes synchronously on the worker thread, unlike apply, so the stored
       			// status has changed before any broadcast sent right after it.
       			editor.commit();
       		}
       	}
	}

	/**
	 * The status extra copies the field as it stands, so callers call setStatus first to report
	 * the right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Null until a load succeeds or setLoadedPlaylist is called; after an expand it holds the
	 * expanded playlist.
	 */
	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Judged only by the persisted status, so this works from any component, whether or not the
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every outcome in onHandleIntent is
        // broadcast through it; local broadcasts never leave the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				// Setting the loader state is how a load is cancelled; onHandleIntent then
    				// sees isCancelled and reports CANCELLED_LOADING.
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// The cancel intent is still passed to super below, so it also reaches
    			// onHandleIntent, where its branch does nothing.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel any load or expand in progress.
    	// Note: SAVE operations should be allowed to finish.
    	if (status != PlaylistStatus.SAVING) {
	    	// The loader also carries out saves, so it is left running while the status is SAVING;
	    	// the expander below is cancelled either way.
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Intents from buildLoadIntent carry 0 here and so skip the staleness check; only
            	// intents without this extra get the one-day limit.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename skips the load, and the outer else reports
            	// ERROR_LOADING with an ERROR broadcast.
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Report a cancellation if this service, the load or an expansion was cancelled.
        			if (!cancelled && (loader == null || !loader.isCancelled())
        					&& (expander == null || !expander.isCancelled())) {
                            if (playlist != null) {
                        		// Broadcast the completed playlist.
                            	if (playlist != null) {
	                        		Intent broadcastIntent = new Intent();
	                        		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        		
	                        		// Save the playlist ref.
	                        		loadedPlaylist = playlist;
	                        		
	                        		// Extras: filename, playlist ID
	                        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        		// Receivers get only the ID and filename, and can fetch the
	                        		// playlist itself through getLoadedPlaylist, which was set
	                        		// just above.
	                        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            	broadcastManager.sendBroadcast(broadcastIntent);
                            	}
                            } else {
                        		// Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader whose
                        		// status is still LOADING; the status extra tells these apart.
                        		Intent broadcastIntent = new Intent();
                        		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            	
                        		// Extras: status, filename
                        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            	broadcastManager.sendBroadcast(broadcastIntent);
                            }
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on whatever the static field holds; if it is null, the outer
            	// else reports ERROR_EXPANDING with neither a filename nor an ID.
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
            		String playlistId = playlist.id;

            		// A missing extra gives resource id 0, which getStringArray cannot resolve, so
            		// callers must supply all four array ids.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test, so with the flag set
            		// savePlaylist is still called and reports ERROR_SAVING.
            		boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
            		Playlist expandedPlaylist = null;
            		
            		// A cancel that arrived before this intent was dequeued stops the expansion
            		// before any resources are read.
            		if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

	            	} else if (playlist != null) {
	                	// Expand the playlist from the given resource arrays.
	                	Resources res = getResources();
		        		if (res != null) {
	                		// The expander takes the loaded playlist's ID, name, description,
	                		// image, genre and homepage, so only the tracks come from the four
	                		// resource arrays.
	                		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                		if (expander != null) {
	                            String[] filenames = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                            
	                            expander.description = playlist.description;
	                            expander.imageUrl = playlist.imageUrl;
	                            expander.genre = playlist.genre;
	                            expander.homepage = playlist.homepage;
	                            
	                            // If build returns null, the expansion ends as
	                            // ERROR_EXPANDING.
	                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
	                		}
		        		}
	
	            	}
		        	
            		// Checked before the result, so a cancel during expansion is reported even if
            		// build still returned a playlist.
            		if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                		
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		AudioService.onPlaylistExpanded(playlist);
                		
                		// Broadcast the completed playlist.
                		if (expandedPlaylist != null) {
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		
	                		// Save the expanded playlist ref.
	                		loadedPlaylist = expandedPlaylist;
	                		
	                		// Extras: playlist ID
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    	// Because the loaded playlist was replaced just above, a later SAVE
	                    	// writes the expanded version.
	                    	broadcastManager.sendBroadcast(broadcastIntent);
                		}
            			
            			// If we were asked to supply a filename, then save the expanded playlist.
            			if (save) {
            				// The save runs after the EXPANDED broadcast, so receivers get SAVED
            				// or ERROR later, with the status moving to SAVING in between.
            				savePlaylist(expandedPlaylist, filename);
            			}
	           		
	        		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	        		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}

            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, and treats a null loaded playlist or a null or
            	// empty filename as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand().
    		}
        }
    }

}
