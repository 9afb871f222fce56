package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ixlevan.usaclassicrock.Playlist.PlaylistExpander;
import com.ixlevan.usaclassicrock.Playlist.PlaylistLoader;
import com.ixlevan.usaclassicrock.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands, and saves playlists asynchronously.
 */
public class Radio99441_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist(); the load and expand handlers replace it on the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Radio99441_PlaylistManager()
	{
		super("Radio99441_PlaylistManager");
	}
	
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.LOAD",
    			null,
    			context,
    			Radio99441_PlaylistManager.class);
    	intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist(), so these loads never end
    	// as STALE. The one-day default applies only when the extra is absent.
    	intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
	
	/**
	 * Reads the status of the manager, as saved to the app shared preferences
	 * @return PlaylistStatus value for name read from shared prefs
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager", 
        		MODE_PRIVATE);
        // Reads the same prefs file and key that saveStatus() writes. A stored name that is not a
        // PlaylistStatus constant makes Enum.valueOf throw IllegalArgumentException.
        if(prefs != null && prefs.contains("STATUS"))
        {
        	status = Enum.valueOf(PlaylistStatus.class, 
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	/**
	 * Utility to get the intent action prefix for this class
	 * @return the prefix of the intent actions handled by this class
	 */
    public static String getActionPrefix()
    {
    	return "com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.";	
    }
    
    /**
     * Set current playlist contained in the manager to the playlist passed in.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Convenience method to get the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Convenience method to determine if playlist is expanding
     * @return true if playlist is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Combined convenience method to determine if playlist is loading or expanding
     * @return true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Combined convenience method to determine if app access to playlist should be blocked
     * @return true if playlist is saving or expanding, false otherwise
     */
    static boolean isBusy(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	// LOADING is not counted as busy; only SAVING and EXPANDING block access.
    	return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }
    
    // This describes what will happen when service is created
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // This describes what will happen when service is destroyed
    @Override
    public void onDestroy() 
    {
    	// special case for saving, which should run to completion
    	if(!status.equals(PlaylistStatus.SAVING))
    	{
			// Cancel loader if not null and running
	    	if(loader != null && (loader.isRunning() || loader.isPending()))
	    		loader.state = LoaderState.CANCELLED;
    	}
		// Cancel expander if not null and running
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
		super.onDestroy();
    }
    
	/**
	 * IntentService calls this on one worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(
						"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
				long maxPlaylistAgeMillis = intent.getLongExtra(
						"com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends as ERROR_LOADING without touching the loader.
				if(playlistFilename != null && !"".equals(playlistFilename))
				{
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, 
							maxPlaylistAgeMillis);
					final Playlist playlist;
					boolean loadCancelled = false;
					// Cancellation is checked only after loadPlaylist() returns, so a playlist
					// loaded before the cancel is discarded.
					if(this.cancelled || 
						(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						loadCancelled = true;
						playlist = null;
					}
					else
					{
						playlist = loadedPlaylist; 
					}
					// Failure covers STALE, NOT_FOUND and ERROR_LOADING. The NOT_LOADED broadcast
					// carries the status name so receivers can tell these apart.
					boolean success = playlist != null;

					if(!loadCancelled)
					{
						if (success)
						{
							if(playlist != null)
							{
								// Notify UI that playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can read it through
								// getCurrentPlaylist().
								Radio99441_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", 
										playlistFilename);
								broadcastIntent.putExtra(
										"com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						}
						else
						{
							// Notify UI that playlist was not (completely) loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra(
									"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", 
									playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Update status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				else
				{
					// Update status
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;
				String playlistId = originalPlaylist != null ? originalPlaylist.id : null;
				if(originalPlaylist != null)
				{
					// Get resources and extras required to perform expansion
					final int fileRes = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRes = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist() then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false));
					final Playlist expandedPlaylist;
					if(cancelled)
					{
						// Notify UI that playlist was not (completely) loaded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if(originalPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if(expander != null)
							{
								String[] files = resources.getStringArray(fileRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] types = resources.getStringArray(typesRes);
								PlaylistExpander playlistExpander = expander;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.source = originalPlaylist.source;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.version = originalPlaylist.version;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, types)
										.build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// The expander is checked after expand() returns, so output from a cancelled
					// expansion is dropped.
					if(expander != null && expander.isCancelled())
					{
						// Notify UI that playlist was not (completely) expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notify player that playlist has been expanded
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						// Notify UI that playlist was expanded successfully
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							Radio99441_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save playlist
						if(save)
						{
							// Status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Notify UI that playlist was not expanded successfully
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME"));
			}
			else if("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Replaces the loader field, so onDestroy() sees the saving loader and leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		// Save playlist
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if(loader != null)
			{
				// Save loader data to file
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// Notify UI of completion
				if(saved)
				{
					broadcastPlaylistSaved(filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else if(!saved)
		{
			// Null playlist, null filename or empty filename all end as ERROR_SAVING with a
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis)
	{
		// Null is returned if the playlist could not be loaded or is stale
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before load() so time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				// On cancel or loader error, null is returned and status stays LOADING.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// Example: max age 86,400,000 ms and a save 25 hours ago give age 90,000,000,
					// which is stale. A negative age, meaning a save time ahead of now, also
					// counts as stale.
					long age = now - loader.timestamp;
					if(maxPlaylistAgeMillis > 0 && 
							(age < 0 || age > maxPlaylistAgeMillis))
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify player that playlist has been updated
					AudioService.onPlaylistLoaded(playlist);
				}

				return playlist;
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sets and saves the status of the playlist
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError() and the NOT_LOADED broadcast read it, so
		// setStatus() must come before them.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Saves status of the manager for later reference
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
        SharedPreferences prefs = getSharedPreferences(
        		"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager", 
        		MODE_PRIVATE);
        if(prefs != null)
        {
        	SharedPreferences.Editor statusEditor = prefs.edit();
        	if(statusEditor != null)
        	{
        		statusEditor.putString(key, status.name());
        		// commit() writes synchronously, so getStatus() sees the new value once this
        		// returns.
        		statusEditor.commit();
        	}
        }
	}
	
    /**
     * Notifies UI that playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(
    			"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Put the filename and playlist ID in intents posted by this class to indicate errors
     * occurred in loading, saving, or another specified operation.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(
    			"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null)
    	{
    		broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistId != null)
    	{
    		broadcastIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * On a cancel intent, sets cancelled flag to true, cancels the loader and expander
	 * and stops the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    // Runs on the main thread before the intent is queued, so a cancel reaches a load or
	    // expansion that is already running on the worker thread.
	    if(intent != null && 
	    		"com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	    {
	    	// Only ever set to true, so every later intent handled by this instance is treated as
	    	// cancelled.
	    	cancelled = true;

	    	// Cancel loader and expander
	    	if(loader != null)
	    		loader.state = LoaderState.CANCELLED;
	    	if(expander != null)
	    		expander.cancel();

			// Stop the service
			stopSelf();
	    }
	    // The CANCEL intent is still queued and reaches onHandleIntent(), which ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
