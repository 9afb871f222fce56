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

/**
 * IntentService, so LOAD, EXPAND and SAVE intents run one at a time on a single worker thread.
 * Status is also written to shared preferences so other components can query it through readStatus
 * without binding. Results go out as local broadcasts.
 */
public class Radio99422_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_LOADED = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int and still fits, but a
	 * span of about 25 days or more would overflow before being widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day

	public static final String PREFS_NAME = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager";
	public static final String PREFS_KEY_PREFIX = "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * getLoadedPlaylist and the next EXPAND or SAVE read it from here.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio99422_PlaylistManager()
	{
		super("Radio99422_PlaylistManager");
	}

	/**
	 * Gets an Intent to load a playlist from the given file, regardless of the file's age.
	 * 
	 * @param context
	 *            The context to get an Intent for.
	 * @param filename
	 *            The name of the file to load. Don't include the path but do include the extension.
	 * @return A new Intent object.
	 */
	static Intent buildLoadIntent(Context context, final String filename)
	{
		Intent result = null;

		result = new Intent(Radio99422_PlaylistManager.ACTION_LOAD, null, context, Radio99422_PlaylistManager.class);
		result.putExtra(Radio99422_PlaylistManager.EXTRA_FILENAME, filename);
		// Must be a long literal. getLongExtra does not return an int extra, so it would fall back
		// to the one-day default instead of ignoring the file's age.
		result.putExtra(Radio99422_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the playlist from a file.
	 * 
	 * @param filename
	 *            The name of the file to load. Don't include the path but do include the extension.
	 * @param maxAgeMilliseconds
	 *            The maximum age of the file to load, in milliseconds. If the file is too old, it will not be
	 *            loaded. Set it to 0 to ignore the age and always load.
	 * @return The playlist loaded or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds)
	{
	    Playlist result = null;

		loader = new PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before reading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed())
				{
				    // The loader was cancelled or stopped. Don't parse it.
					return result;
				}

				// Age is negative if the file's timestamp is in the future. That fails the age >=
				// 0 test, so the file is STALE unless maxAgeMilliseconds <= 0. Example: max
				// 86,400,000 and file modified 2 h ago gives age 7,200,000, so it is parsed.
				long age = now - loader.timestamp;

				if(       maxAgeMilliseconds <= 0
				       || (       age >= 0
							   && age <= maxAgeMilliseconds
						  )
				  )
				{
					// Only a fresh file is parsed. A stale one is read but returns null with
					// status STALE.
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException ex)
			{
				// This catch must stay before IOException, which it extends. Otherwise a missing
				// file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the current status of the playlist manager from the shared preferences and returns it.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper from which the SharedPreferences can be retrieved non-null.
	 * @return The current status read from the shared prefs file.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio99422_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(Radio99422_PlaylistManager.PREFS_KEY_STATUS) == true)
		{
			// valueOf throws if the stored string no longer names a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString(Radio99422_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Return the stored playlist data.
	 * 
	 * @return The playlist or null if no playlist is loaded.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Return whether the playlist data is currently loading or expanding.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper from which the SharedPreferences can be retrieved non-null.
	 * 
	 * @return True if the playlist is loading or expanding; false if not.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
        // Reads the persisted value, so it reports the last status written even when no service
        // instance is running.
        PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the playlist data is currently expanding.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper from which the SharedPreferences can be retrieved non-null.
	 * 
	 * @return True if the playlist is expanding; false if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the playlist data is currently saving or expanding.
	 * 
	 * @param contextWrapper
	 *            A ContextWrapper from which the SharedPreferences can be retrieved non-null.
	 * 
	 * @return True if the playlist is saving or expanding; false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return the playlist manager's key prefix.
	 * 
	 * @return The key prefix.
	 */
	public static String getPrefsKeyPrefix()
	{
		return Radio99422_PlaylistManager.PREFS_KEY_PREFIX;
	}

	/**
	 * Set the loaded playlist.
	 * 
	 * @param playlist
	 *            The playlist to store.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Sets the current status and stores it in the playlist manager preferences file.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast send
		// this.status.
		this.status = status;
		saveStatus(Radio99422_PlaylistManager.PREFS_KEY_STATUS, status);
	}

	/**
	 * Saves a status preference into the playlist manager preferences file.
	 * 
	 * @param key
	 *            The key to save as. This will be the final, actual key.
	 * @param status
	 *            The status to save.
	 */
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(Radio99422_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();

    		if(editor != null)
    		{
    			editor.putString(key, status.name());
    			// commit blocks until the value is written. Every caller runs on the worker
    			// thread.
    			editor.commit();
    		}
    	}
    }

	/**
	 * Saves the playlist with the given file name.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file to save. Don't include the path but do include the extension. If this is empty
	 *            or null, the playlist won't be saved.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
	    // A null or empty name still sends an error broadcast. The filename extra is added only
	    // when the name is non-null.
	    if(playlist == null || filename == null || "".equals(filename))
	    {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	        return;
	    }

	    // While the status is SAVING, onDestroy leaves the loader alone, so a write is not cut
	    // short.
	    setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later cancel or onDestroy acts on this writer, not
		// on an earlier reader.
		loader = new PlaylistLoader(playlist);
	    if(loader == null)
	    {
	        return;
	    }

	    try
	    {
	    	loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
	    }
	    catch(IOException ex)
	    {
	    	ex.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
	}

	/**
	 * Broadcast to any receivers that we saved the specified file.
	 * 
	 * @param filename
	 *            Name of the file saved.
	 */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Broadcast to any receivers that there was an error loading, expanding, or saving a playlist.
	 * 
	 * @param filename
	 *            Name of the playlist file that was loaded or saved. This is optional.
	 * 
	 * @param playlistId
	 *            Id of the playlist that was expanded. This is optional.
	 */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent, so broadcastManager is set before every
    	// broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// Only a loader still reading or parsing is cancelled, and never during a save.
		if(       status != PlaylistStatus.SAVING
	       && loader != null
	      )
		{
			// Cancel the loader if it's still busy.
			if(loader.isPending() || loader.isRunning())
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
    	if(       expander != null
   		       && (   expander.isPending()
   		           || expander.isRunning()
   		          )
   		     )
   		{
   			expander.cancel();
   		}
		super.onDestroy();
	}

	/**
	 * Loads, expands, or saves a playlist depending on the message sent.
	 * 
	 * @param intent
	 *            The Intent from which the action type is read.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if(intent != null)
	    {
	        final String action = intent.getAction();

	        if(ACTION_LOAD.equals(action))
			{
	        	// Set before validating, so isLoading reports true as soon as the intent starts.
	        	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit. buildLoadIntent passes 0 to disable the
				// check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if(       filename == null
					   || "".equals(filename)
					 )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
				    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			    	// cancelled is never reset on this instance, so after a cancel every later
			    	// load on it reports CANCELLED_LOADING.
			    	if(   cancelled == true
			    	   || loader != null && loader.isCancelled() == true
			    	   || expander != null && expander.isCancelled() == true
		    	      )
			    	{
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	}
			    	else if(playlist != null)
					{
						if(playlist != null)
						{
					        Intent broadcastIntent = new Intent();

					        broadcastIntent.setAction(BROADCAST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Stored before broadcasting so receivers calling getLoadedPlaylist
					        // see the new playlist.
					        loadedPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
				        // Status here is STALE, NOT_FOUND or ERROR_LOADING. If the loader stopped
				        // without being cancelled, it is still LOADING.
				        Intent broadcastIntent = new Intent();

				        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last LOAD stored. With nothing loaded this ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist unexpandedPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				if(unexpandedPlaylist != null)
				{
					Resources res = null;
					String filename = null;
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four resource ids are needed. A missing extra stays 0, which
					// getStringArray cannot resolve.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) == false
										 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
					    if(unexpandedPlaylist != null)
					    {
					    	res = getResources();
					    	if(res != null)
					    	{
						    	expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						    	if(expander != null)
						        {
					    		    String[] filesArray = res.getStringArray(filesResourceId);
					    		    String[] titlesArray = res.getStringArray(titlesResourceId);
					    		    String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
					    		    String[] trackTypesArray = res.getStringArray(trackTypesResourceId);

					    		    // The expander constructor takes only id and name, so the rest
					    		    // of the metadata is copied by hand.
					    		    expander.source = unexpandedPlaylist.source;
					    		    expander.format = unexpandedPlaylist.format;
					    		    expander.description = unexpandedPlaylist.description;
					    		    expander.notes = unexpandedPlaylist.notes;
					    		    expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						        }
					    	}
					    }
					}

	                // Cancellation takes precedence even when a playlist was built.
	                if(       expander != null
	                       && expander.isCancelled() == true
	                     )
					{
	       		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	       		    	broadcastError(null, unexpandedPlaylistId);
					}
	       		    else if(expandedPlaylist != null)
       		    	{
       		    		setStatus(PlaylistStatus.EXPANDED);

       		    		AudioService.onPlaylistExpanded(unexpandedPlaylist);

       		    		if(expandedPlaylist != null)
	       		    	{
		       		        Intent broadcastIntent = new Intent();

		       		        broadcastIntent.setAction(BROADCAST_EXPANDED);
		       		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		       		        // The expanded playlist replaces the loaded one before the broadcast.
		       		        // AudioService was given the unexpanded one just above.
		       		        loadedPlaylist = expandedPlaylist;
		       		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		       		        broadcastManager.sendBroadcast(broadcastIntent);
	       		    	}
						// Runs in the same intent, so status moves from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
       		    	}
       		    	else
	       		    {
	       		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	       		    	broadcastError(null, unexpandedPlaylistId);
	       		    }
				}
				else
			    {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
		        setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist. If nothing is loaded, savePlaylist ends with
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives. This lets a cancel
		// reach work already running on the worker thread instead of waiting in the queue.
		if(       intent != null
		       && ACTION_CANCEL.equals(intent.getAction())
		     )
		{
			cancelled = true;

			if(loader != null)
			{
				// Stop the loader.
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(       expander != null
			   )
			{
				expander.cancel();
			}
			// Stops the service, so onDestroy also runs and cancels any loader or expander still
			// busy.
			stopSelf();
		}
	    // The intent is still queued, and onHandleIntent ignores CANCEL.
	    return super.onStartCommand(intent, flags, startId);
	}
}
