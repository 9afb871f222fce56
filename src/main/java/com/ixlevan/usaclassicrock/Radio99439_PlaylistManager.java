/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: loading a stored
 * playlist, expanding one from string-array resources, and saving it. The working playlist lives
 * in the static sharedPlaylist, which a load or setSharedPlaylist must fill before an expand or
 * save can use it. Results go out as local broadcasts. Each status change is kept in a volatile
 * field and in private preferences, so the static helpers can report it to other components.
 * Cancel requests skip the queue in onStartCommand and flag the live loader or expander.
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

public class Radio99439_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names, and exposed through getActionPrefix for building
     * receiver filters. Extra keys use a separate prefix.
     */
    private static final String ACTION_PREFIX =
        "com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.";

    /**
     * Private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFERENCES_NAME =
        "com.ixlevan.usaclassicrock.Radio99439.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT through the local broadcaster, so only
	 * receivers in this process get it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
	    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
	    ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less makes loadPlaylist accept a stored playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the running job's loader or expander so that a cancel on the main thread can reach it.
	 * fileStore also holds the saver while a save runs.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request on the main thread and checked by load and expand jobs on the
	 * worker.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Builds a load request with a max age of 0, so the stored playlist is accepted however old it
	 * is, overriding the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                com.ixlevan.usaclassicrock.Radio99439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	
    /**
     * Static, so it outlives each service instance. Load and expand replace it before broadcasting
     * their result, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
	

	/**
	 * Reads the persisted status, so any component can check it without binding. Returns UNKNOWN
	 * when nothing has been written. Enum valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences savedValues = c.getSharedPreferences(
		        PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (savedValues != null) {
		    if (savedValues.contains("STATUS")) {
		        String name = savedValues.getString("STATUS",
	                    PlaylistStatus.UNKNOWN.name());
		        status = PlaylistStatus.valueOf(name);
		    }
		}
		
		return status;
	}
	

	/**
	 * Gets the action prefix for broadcasting of constants.
	 * @return The action prefix for broadcasting of constants.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	

	/**
	 * Lets a caller supply the playlist that later expand or save requests work on, without
	 * loading one.
	 */
	static void setSharedPlaylist(Playlist playlist) {
	    sharedPlaylist = playlist;
	}
	    
	
	public Radio99439_PlaylistManager() {
		super("Radio99439_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	   
    /**
     * Cancels any job still pending or running when the service goes away. A loader is spared
     * while status is SAVING, because fileStore then holds the saver and cancelling it would cut
     * off the write.
     */
    @Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				fileStore != null &&
				(fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * job that is still running on the worker. Setting the loader state and calling
     * expander.cancel only flag the job; the worker checks the flags afterwards.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything pending or running.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
			    // LOADING is stored first, so readers of the persisted status see the job before
			    // the file is read.
			    setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				
				// A missing or empty filename ends the job with ERROR_LOADING. The error broadcast
				// leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);					
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					
	                // Cancellation is checked before the result, so a flagged job reports
	                // CANCELLED_LOADING whether or not a playlist came back. An expander cancelled
	                // during an earlier job on this instance also counts here.
	                if (cancelled ||
	                        (fileStore != null && fileStore.isCancelled()) ||
	                        (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);                  
	                } else if (result == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
	                } else if (result != null) {
	                    if (result != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored before sending, so a receiver that calls getSharedPlaylist
	                        // sees the new playlist.
	                        sharedPlaylist = result;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
	                    }
	                }
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Expansion works on whatever sharedPlaylist holds at this moment. If it is empty,
			    // the job ends with ERROR_EXPANDING and an error broadcast with no extras.
			    Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each array id defaults to 0, which names no resource. getStringArray below
					// throws Resources.NotFoundException unless all four extras are supplied.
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
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						! "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	                Playlist result = null;
	                // Snapshot of the flag, so that a cancel arriving during expansion is detected
	                // through expander.isCancelled rather than reported twice.
	                final boolean cancelledBeforeExpanding = cancelled;
	                if (cancelledBeforeExpanding) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                } else {
	                    if (playlist != null) {
	                        Resources r = getResources();
	                        if (r != null) {
	                            // The expander takes the source playlist's id, name and metadata,
	                            // then builds the tracks from the four resource arrays.
	                            expander = new Playlist.PlaylistExpander(
	                                    playlist.id, playlist.name);
	                            if (expander != null) {
	                                String files[] = r.getStringArray(filesResId);
	                                String titles[] = r.getStringArray(titlesResId);
	                                String descriptions[] = r.getStringArray(descriptionsResId);
	                                String trackTypes[] = r.getStringArray(trackTypesResId);
	                                expander.genre = playlist.genre;
	                                expander.description = playlist.description;
	                                expander.station = playlist.station;
	                                expander.artworkUrl = playlist.artworkUrl;
	                                result = expander.expand(files, titles, descriptions, trackTypes).build();
	                            }
	                        }
	                    }
	                }
	
	                // A cancel request may have arrived while expanding.
	                if (cancelledBeforeExpanding) {
	                    // Already reported above.
	                } else if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);                  
	                } else if (result == null) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);                  
	                } else if (result != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);

	                    if (result != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the source before the broadcast, so a
	                        // later save request stores the expanded version.
	                        sharedPlaylist = result;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
	                    }
	
	                    // Saving runs on this worker thread after the EXPANDED broadcast, so
	                    // receivers get that broadcast before SAVED or the save error.
	                    if (saveAfterExpanding) {
	                        savePlaylist(result, filename);
	                    }
	                }
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds when this job runs. A null playlist or an
                // empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final String filename =
				    intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	
	/**
	 * commit writes synchronously, which blocks only the worker thread here. The new value is
	 * therefore stored before the job's next step runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedValues = getSharedPreferences(
			    PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedValues != null) {
			SharedPreferences.Editor valuesEditor = sharedValues.edit();
			if (valuesEditor != null) {
				valuesEditor.putString(key, status.name());
				valuesEditor.commit();
			}
		}
	}
	
	

	/**
	 * Returns the stored playlist only when it is fresh. With maxAgeMillis 86400000 and a file two
	 * hours old, age is 7200000, which is within the limit, so the status becomes FRESH. A
	 * timestamp later than now gives a negative age and STALE. A cancelled or failed load returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
			try {
				// Taken before the load, so reading time does not count toward the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (! fileStore.isCancelled() &&
				    ! fileStore.isFailed()) {
	                long age = now - fileStore.timestamp;
	    	        if (maxAgeMillis <= 0 ||
	    	        		(age >= 0 && age <= maxAgeMillis)) {
	    	    		result = fileStore.getPlaylist(this);
	    	            setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
	    	        } else {
	    	            setStatus(PlaylistStatus.STALE);
	    	        }
				}
			} catch (FileNotFoundException e) {
			    // Caught ahead of its superclass IOException, so a missing file is reported as
			    // NOT_FOUND rather than as a load error.
			    setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return result;
	}

	
	/**
	 * Saves through a new loader wrapped around the playlist. While the save runs, that loader
	 * sits in fileStore with status SAVING, which keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
			fileStore =
				new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
	                fileStore.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
				} catch (IOException e) {
				    e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
				}
			}
		} else {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    
	/**
	 * The status extra is read at send time, so callers set the status first. The filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast(broadcastIntent);
	}
	

	static Playlist getSharedPlaylist() {
	    return sharedPlaylist;
	}
	

	/**
	 * These checks read the persisted status, so they reflect the last status written by any
	 * service instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
}
