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
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s
 * in the background.
 * <p>
 * A caller tells it what to do by creating an intent with one of the action
 * constants defined below and passing it to
 * {@link android.content.Context#startService(Intent)}.
 */
public class Radio99425_PlaylistManager extends IntentService
{
	////////////////////////////////////////////////////////////////////////////
	//  D A T A   M E M B E R S
	////////////////////////////////////////////////////////////////////////////


	/**
	 * Namespace of this service; also the name of its shared preferences
	 * file.
	 */
	private static final String NAMESPACE =
			"com.ixlevan.usaclassicrock.Radio99425.PlaylistManager";

	/**
	 * Namespace for action strings used to start this service.
	 */
	private static final String ACTION_PREFIX = NAMESPACE + ".action.";

	/**
	 * Action string to load a new {@link Playlist}.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	/**
	 * Action string to save a {@link Playlist}.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Action string to expand a {@link Playlist}.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * Action string to cancel an ongoing task.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Namespace for extras passed in intents sent to this service.
	 */
	private static final String EXTRA_PREFIX =
			"com.ixlevan.usaclassicrock.PlaylistManager.extra.";

	/**
	 * Namespace for broadcasts sent by this class to callers.
	 */
	private static final String BROADCAST_PREFIX =
			NAMESPACE + ".broadcast.";

	/**
	 * Playlist-related filename extra for an action or an "error" broadcast.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Extra for the maximum allowable age of a playlist in milliseconds
	 * before it is deemed stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Default maximum age of a loaded playlist: one day in milliseconds.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Broadcast extra for the {@link Playlist#id} of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Broadcast extra for the playlist status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Extra for an Android resource ID of a list of files.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Extra for an Android resource ID of a list of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Extra for an Android resource ID of a list of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Extra for an Android resource ID of a list of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Extra telling whether the expanded playlist should be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast from this service when a playlist is loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast from this service when a playlist is saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast from this service when a playlist is expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast from this service when an error occurs or a task is
	 * cancelled.
	 */
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Broadcast from this service when no playlist could be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Current {@link PlaylistStatus}, whether it's loading, expanding or
	 * saving. The status is written to shared preferences whenever it
	 * changes, so it can be read at any time from anywhere to determine
	 * the current {@link PlaylistStatus}. Defaults to
	 * {@link PlaylistStatus#UNKNOWN}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The {@link PlaylistLoader} instance being used to load or save the
	 * current playlist. If a cancellation is necessary, this one needs to
	 * have its state set to cancelled.
	 */
	private volatile PlaylistLoader storage;

	/**
	 * The {@link PlaylistExpander} instance being used to expand the
	 * current playlist. If a cancellation is necessary, this one needs to
	 * be cancelled.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * <code>true</code> if the current playlist operation was or should be
	 * cancelled by an {@link #ACTION_CANCEL} request.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to broadcast events to attached activities.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * IntentService uses this name for its worker thread, and every intent is handled one at a
	 * time on that thread.
	 */
	public Radio99425_PlaylistManager()
	{
		super("Radio99425_PlaylistManager");
	}


	////////////////////////////////////////////////////////////////////////////
	//  C L A S S    M E T H O D S
	////////////////////////////////////////////////////////////////////////////


	/////////////////////////////////////////////////
	// accessors
	/////////////////////////////////////////////////

	/**
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives any one service instance and other components can read
		// it without binding; it is written from the worker thread.
		return currentPlaylist;
	}

	/**
	 * @return a String representing the namespace prefix of this service
	 */
	public static String getActionPrefix()
	{
		// Covers both the action and broadcast namespaces, which share this prefix; the extras use
		// a different prefix and are not covered.
		return NAMESPACE + ".";
	}

	/////////////////////////////////////////////////
	// playlist status inquirers
	/////////////////////////////////////////////////

	/**
	 * Reads the playlist status from the shared preferences file.
	 * 
	 * @param context Context to use to read shared preferences.
	 * @return the status enum constant read from the preferences file, or
	 *   {@link PlaylistStatus#UNKNOWN} if the preference is not found
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same file and key that writeStatus uses, so any component can read the state without
		// talking to the service.
		SharedPreferences prefs = context.getSharedPreferences(
				NAMESPACE,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string must be a PlaylistStatus constant name, as writeStatus stores it;
			// valueOf throws IllegalArgumentException for any other value.
			result =
					PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @param context Context to use to read shared preferences.
	 * @return <code>true</code> if the playlist status is
	 *   {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted state, not the instance field, so it works even when no service is
		// running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context to use to read shared preferences.
	 * @return <code>true</code> if the playlist status is
	 *   {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context to use to read shared preferences.
	 * @return <code>true</code> if the playlist status is
	 *   {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}


	/////////////////////////////////////////////////
	// playlist status mutators
	/////////////////////////////////////////////////

	/**
	 * Specify the current playlist.
	 *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	////////////////////////////////////////////////////////////////////////////
	//  I N S T A N C E   M E T H O D S
	////////////////////////////////////////////////////////////////////////////


	/**
	 * Tries to read the playlist from a file.
	 *
	 * @param filename Playlist filename.
	 * @param maxAgeMillis If not greater than zero, the age of the playlist
	 *   is ignored. If greater than zero, the age is compared to the value
	 *   of this parameter.
	 *
	 * @return the loaded playlist, or <code>null</code> if an error occurred,
	 *   the load was cancelled or the playlist is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled from
		// another thread.
		storage = new PlaylistLoader();
		if (storage != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// Taken before loading, so the time the load takes is not counted in the measured
				// age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isFailed())
				{
					long age = now - storage.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. Example:
					// maxAgeMillis 86400000 and a file written 25 hours ago gives an age of
					// 90000000, so the status becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				// After a cancel or a loader error this returns null without changing the status;
				// the caller detects cancellation on its own.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Caught first because FileNotFoundException is a subclass of IOException; this
				// order lets a missing file report NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}


	/////////////////////////////////////////////////
	// intent factories
	/////////////////////////////////////////////////

	/**
	 * Creates an intent that asks this service to load a playlist, ignoring
	 * its age.
	 * 
	 * @param context Component context.
	 * @param filename Playlist filename.
	 * @return the {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio99425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist; an intent without this extra gets the
		// one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/////////////////////////////////////////////////
	// getters and setters
	/////////////////////////////////////////////////

	/**
	 * Sets the status and writes it to the shared preferences file.
	 * 
	 * @param newStatus New playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError and the not-loaded broadcast read it to
		// report the cause.
		status = newStatus;
		// Persisted on every change so that readStatus sees it from anywhere.
		writeStatus("STATUS", newStatus);
	}


	////////////////////////////////////////////////////////////////////////////
	//  M E T H O D S   O V E R R I D D E N   F R O M   B A S E   C L A S S
	////////////////////////////////////////////////////////////////////////////


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through this
		// instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A load or expansion that is still pending or running is marked cancelled when the service
	 * goes away; a save in progress is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && storage != null)
		{
			if (storage.isPending() || storage.isRunning())
			{
				storage.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Handles the load, expand and save actions on the service's worker
	 * thread, one intent at a time.
	 *
	 * @param intent the {@link Intent} that holds the action and/or any param
	 * @see  #onStartCommand(Intent, int, int)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so a blank filename still passes through
				// LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the playlist must be under one day old; createLoadIntent
				// passes 0 to skip the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over any result, whether it was flagged by
					// ACTION_CANCEL or is reported by either worker.
					if (cancelled || (storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Loaded successfully:
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					}
					else
					{
						// No playlist; the status tells why.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
						// if the loader reported an error without throwing.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					// Blank filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a setCurrentPlaylist call during expansion does not change which
				// playlist is expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					// A missing resource ID extra defaults to 0.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(expandedFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								// Each ID must name a string-array resource; otherwise
								// getStringArray throws Resources.NotFoundException, including for
								// the default 0.
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] types = res.getStringArray(typesRes);
								// These fields are copied from the old playlist because the
								// expander constructor takes only the id and name.
								expander.description = oldPlaylist.description;
								expander.homepage = oldPlaylist.homepage;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, types).build();
							}
						}
					}
					// Checked before success, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs on this same thread after the expanded broadcast; the status
							// then moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					}
					else
					{
						// Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is reached; if there is no playlist
				// or no filename it reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist Playlist instance.
	 * @param filename File name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to the error broadcast at
		// the bottom.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so ACTION_CANCEL can mark it cancelled; onDestroy skips it while
			// the status is SAVING.
			storage = new PlaylistLoader(playlist);
			if (storage == null)
			{
				return;
			}
			else
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// fall through to the bottom.
				}
			}
		}
		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the playlist status to the preferences file.
	 * 
	 * @param key Preference key name (String).
	 * @param status New value (a PlaylistStatus constant).
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				NAMESPACE,
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist-saved event to any listening receivers.
	 * 
	 * @param filename The filename that was successfully saved.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Broadcasts an error event, with the current status, to any listening
	 * receivers. Both parameters are optional.
	 *
	 * @param filename Playlist filename.
	 * @param playlistId the current playlist's {@link Playlist#id}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must be called before this for the broadcast to report the
		// right cause.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Runs on the main thread, so a cancel reaches the running loader or expander while the worker
	 * is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent is still queued for onHandleIntent, including a cancel, which
		// onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
