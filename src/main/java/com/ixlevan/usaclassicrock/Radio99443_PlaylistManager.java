/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the static currentPlaylist as the shared cache that each request reads or replaces. Each
 * stage goes through setStatus into both the status field and a SharedPreferences entry, which the
 * static helpers read from any component. Loading uses a Playlist.PlaylistLoader plus an age
 * check, expanding builds a larger playlist from string-array resources with a
 * Playlist.PlaylistExpander, and saving writes through a loader that wraps the playlist. Outcomes
 * go out as local broadcasts, while CANCEL is acted on in onStartCommand on the main thread.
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

public class Radio99443_PlaylistManager extends IntentService {
    /**
     * Ends with a dot. The preference file name drops it, giving
     * "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager".
     */
    public static String getPrefix() {
        return "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.";
    }
    
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these
     * while onHandleIntent works on the worker thread; loader is replaced by every load and every
     * save, expander by every expansion.
     */
    private volatile Playlist.PlaylistLoader 	loader;
    private volatile Playlist.PlaylistExpander 	expander;
    /**
     * Set by CANCEL and never reset, so every later load or expansion handled by the same service
     * instance reports as cancelled.
     */
    private volatile boolean 			cancelled;
    
	// Cached currently-active playlist
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set in onCreate, so the broadcast helpers depend on onCreate having run before
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
        
    public Radio99443_PlaylistManager() {
        super("Radio99443_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which applies only when maxAge > 0,
     * so a file of any age loads; an intent without this extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {  
    	Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.LOAD", null, context, Radio99443_PlaylistManager.class);
    	intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", fileName);
    	intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last stage written by putStatus; a missing key or no preferences object yields
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// Must match the file name used by putStatus: the prefix with its final character cut off.
    	SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) { 
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
    	
    	return result;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
    	Radio99443_PlaylistManager.currentPlaylist = playlist;
    }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();	    	    	
        
    	// Broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);        
    }

  	/**
  	 * Cancels the loader by setting its state directly. While the status is SAVING the loader
  	 * field holds the save loader from savePlaylist, so it is left alone; the expander is
  	 * cancelled whenever it is pending or running.
  	 */
  	@Override 
  	public void onDestroy() { 
  		// Stop an in-progress load unless a save is running
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
	  		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	  		
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
				
	    super.onDestroy();
	}
  	
    /**
     * Handles one intent at a time on the worker thread, dispatching on the action; a CANCEL
     * intent also arrives here after onStartCommand has acted on it, and nothing more is done with
     * it.
     */
    @SuppressWarnings("unused")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.LOAD".equals(action)) {
            	// Persisted before any work so getStatus and isLoadingOrExpanding report LOADING
            	// to other components during the load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
            	// A missing extra means 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            	long maxAge = intent.getLongExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60 * 60 * 1000);
            	            	            
                // A null or empty name skips loading and reports ERROR_LOADING; broadcastError
                // then leaves out a null file name.
                if (null != fileName && !"".equals(fileName)) {
                	Playlist playlist = loadPlaylist(fileName, maxAge);
                    
                    // Cancellation is checked after the load, so a playlist that loaded but was
                    // cancelled on the way is dropped and reported as CANCELLED_LOADING. The
                    // expander field may still hold one from an earlier EXPAND on this instance,
                    // and its cancelled state counts here too.
                    if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
	                    if (playlist != null) {
	                    	// Tell the receiver in the calling Activity
	                    	if (playlist != null) {
			                    Intent playlistLoadedIntent = new Intent();
			                    playlistLoadedIntent.setAction("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    
								// Cache playlist
			                    currentPlaylist = playlist;
								
	                    		playlistLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", fileName);
				      			playlistLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				      			
			                    // currentPlaylist was set just above, before this send, so a
			                    // receiver calling getCurrentPlaylist gets the new playlist.
			                    broadcastManager.sendBroadcast(playlistLoadedIntent);
	                    	}
	                    } else {
		                    // Reached when loadPlaylist returned null without cancellation; the
		                    // STATUS extra then holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING
		                    // when the loader reported failure without throwing.
		                    Intent playlistNotLoadedIntent = new Intent();
		                    playlistNotLoadedIntent.setAction("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    playlistNotLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
		                    playlistNotLoadedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", fileName);
		                    		                    
		                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	                    }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } 
                
            } else if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expansion starts from the cached playlist, so a LOAD must have filled
            	// currentPlaylist first; with none it reports ERROR_EXPANDING with no playlist id.
            	String playlistId = null;
                
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist originalPlaylist = currentPlaylist;
            	Playlist playlist = null;
                if (null != originalPlaylist) {
                	playlistId = originalPlaylist.id;
                	
	                // Missing extras give 0, which is never a valid resource id, so getStringArray
	                // below would throw Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String fileName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
	                // Saving is off for an empty name or a missing flag; a null name passes the
	                // name test and is later rejected by savePlaylist as ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	                // Snapshot of the service-wide flag, so the outcome chosen below matches the
	                // branch taken here even if CANCEL arrives during expansion; that later cancel
	                // is caught through the expander instead.
	                final boolean cancelledBeforeExpanding = cancelled;
	                if (cancelledBeforeExpanding) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                	
	                } else {
			            // Expand
			            if (null != originalPlaylist) {
			            	Resources resources = getResources();
			                if (null != resources) {							
			    	            // Stored in the field before expanding so onStartCommand and
			    	            // onDestroy can cancel this expansion from the main thread.
			    	            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			                    if (null != expander) {
									String[] fileNames = resources.getStringArray(filesResId),
											titles = resources.getStringArray(titlesResId), 
											descriptions = resources.getStringArray(descriptionsResId),
											trackTypesNames = resources.getStringArray(trackTypesResId);

									Playlist.PlaylistExpander currentExpander = expander;
				            		// The expanded playlist carries over the original's options.
				            		currentExpander.options = originalPlaylist.options;
				            		
									playlist = currentExpander.expand(fileNames, titles, descriptions, trackTypesNames).build();
			                    }
			                }
			            }
	                }
	                
		            // Outcome order: a cancel seen before expanding, then a cancelled expander
		            // even if a playlist was built, then a built playlist, else ERROR_EXPANDING.
		            if (cancelledBeforeExpanding) {
		            	// Already reported as cancelled above
		            } else if (null != expander && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
		            } else if (null != playlist) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService is handed the playlist as it was before expansion; the
		            	// cache is switched to the expanded one just below.
		            	AudioService.onPlaylistExpanded(originalPlaylist);
			            
		            	// Tell the receiver in the calling Activity
	                    if (null != playlist) {
		                    Intent playlistExpandedIntent = new Intent();
		                    playlistExpandedIntent.setAction("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    				// Cache playlist
		                    currentPlaylist = playlist;
							
		      			 	playlistExpandedIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    
		                    broadcastManager.sendBroadcast(playlistExpandedIntent);
	                    }
		            	
			            // The save runs after the expanded broadcast, moving the status on to
			            // SAVING and then SAVED or ERROR_SAVING.
			            if (saveAfterExpanding) {
			            	savePlaylist(playlist, fileName);
			            }
			            
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
		            }
                    
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever playlist is cached; with none, or with no file name, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME"));
            	
            } else if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so
     * CANCEL can reach a load or expansion already in progress. The CANCEL intent is still passed
     * to super and later reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Respond to Intents that are targeted for this instance. (These might not reach onHandleIntent.)  
        if (intent != null) {
        	if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        		cancelled = true;
        		
        		if (null != loader) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		
        		if (null != expander) {
        			expander.cancel();
        		}
        		
        		// This will cause onDestroy to get called
            	this.stopSelf();
        	}
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; every other case returns null. A cancel or failure sets no status here, so the
	 * status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {            	
            	// Taken before loading, so the time spent in load is not counted in the age.
            	long now = System.currentTimeMillis();
                            
                loader.load(this,fileName);
                            	               
                if (loader.isCancelled() || loader.isFailed()) {
                	// Cancelled
                } else {

                	long age = now - loader.timestamp;
                		            	                	
                	// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                	// 90,000,000, so STALE and null; a timestamp in the future gives a negative
                	// age and is also STALE; maxAge 0 or less skips this test.
                	if (maxAge > 0 && (age < 0 || age > maxAge)) {
                		setStatus(PlaylistStatus.STALE);
                		
                	} else {
		                // Load the playlist
		            	playlist = loader.getPlaylist(this);
		                        	
		                setStatus(PlaylistStatus.FRESH);
		                	                	
		            	// AudioService hears only about fresh loads; stale, missing or failed
		            	// files never reach it.
		            	AudioService.onPlaylistLoaded(playlist);
                	}
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException has to be caught before its superclass IOException, since
            	// the language rejects a subclass clause placed after it; a missing file gives
            	// NOT_FOUND, other read errors ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);	            	
            	
            } catch (IOException e) {
            	e.printStackTrace();
            	
            	setStatus(PlaylistStatus.ERROR_LOADING);	            	
            }
        } 
        
        return playlist;
    }
	
	/**
	 * A null playlist, a null or empty file name, and an IOException all fall through to
	 * ERROR_SAVING with an error broadcast; only success returns early after SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
    	if (null != playlist && null != fileName && !"".equals(fileName)) {   			 
    			 setStatus(PlaylistStatus.SAVING);
    			 
    			 // Replaces the loader field with one wrapping the playlist; onDestroy relies on
    			 // the SAVING status to leave this loader uncancelled.
    			 loader = new Playlist.PlaylistLoader(playlist);
    			 if (null == loader) {
    				 return;
    			 }
		    		try {
		    			 loader.save(this, fileName);
	    	            
		    			 setStatus(PlaylistStatus.SAVED);
		    			 
		    			 broadcastPlaylistSaved(fileName);
		    			 
		    			 return;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
         } 
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
       	broadcastError(fileName, null);
    }  
    
    /**
     * Field first, then the persisted copy, so broadcasts built from status and readers of
     * getStatus agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {    	
    	SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor prefsEditor = prefs.edit();		
			if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously, so the new status is stored before the next step
    			// runs on the worker thread.
    			prefsEditor.commit();
			}
		} 
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", fileName);
        
        broadcastManager.sendBroadcast(intent);  
    }
    
    /**
     * Sends the current status name, so callers must call setStatus before this; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
        
    	if (null != fileName) {
            intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", fileName);
    	}
    	
        if (null != playlistId) {
            intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);  
    }
}
