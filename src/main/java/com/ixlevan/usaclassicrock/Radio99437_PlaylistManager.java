/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from resource arrays (optionally saving it afterwards), and saving it. Each
 * step records a PlaylistStatus in a volatile field and in SharedPreferences, so other components
 * can poll it through readStatus and the is... helpers without a reference to the service. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read, so those
 * actions depend on an earlier load or setCurrentPlaylist. Cancel intents are handled in
 * onStartCommand on the main thread, and they flag the loader and expander that the worker is
 * using.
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
 * Background service that loads, expands and saves the playlist, and
 * broadcasts the outcome of each step.
 */
public class Radio99437_PlaylistManager extends IntentService {
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio99437_PlaylistManager() {
		super( Radio99437_PlaylistManager.class.getSimpleName() );
	}
	
	/**
	 * Ends with a dot, so the actions come out as "...PlaylistManager.action.LOAD" and the
	 * broadcasts as "...PlaylistManager.broadcast.ERROR".
	 */
	private static final String  PACKAGE_PREFIX = getPackagePrefix();
	
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String  EXTRAS_PREFIX = "com.ixlevan.usaclassicrock.PlaylistManager.";
		
	/**
	 * LOAD, EXPAND and SAVE are queued to onHandleIntent; CANCEL only has an effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD   = PACKAGE_PREFIX +"action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX +"action.EXPAND";
	public static final String ACTION_SAVE   = PACKAGE_PREFIX +"action.SAVE";
	public static final String ACTION_CANCEL   = PACKAGE_PREFIX +"action.CANCEL";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX
			+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX
			+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX
			+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX
			+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX
			+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME   = EXTRAS_PREFIX +"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX +"extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX
			+"extra.MAX_AGE_MILLISECS";
	/**
	 * Holds status.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRAS_PREFIX +"extra.STATUS";
	
	/**
	 * Drops the trailing dot, so the preferences file is
	 * "com.ixlevan.usaclassicrock.Radio99437.PlaylistManager".
	 */
	private static final String  PREF_NAME = PACKAGE_PREFIX.substring(0, 
			PACKAGE_PREFIX.length()-1  );
	/**
	 * Key under which setStatus stores the enum name for readStatus.
	 */
	private static final String  STATUS_KEY = "STATUS";
	
	/**
	 * A new loader is made for each load or save. It is volatile because onStartCommand and
	 * onDestroy set its state on the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel intent sets this. It is checked after a load and before an expansion.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * The last status passed to setStatus. broadcastError and the not-loaded broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent newLoadIntent( Context context, String filename ) {
		// A max age of 0 skips the age check in loadPlaylist, which only tests values above zero.
		Intent intent = new Intent( ACTION_LOAD, null, context, 
				Radio99437_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null. A stale file sets STALE, a missing one NOT_FOUND and
	 * an IOException ERROR_LOADING. A cancelled or failed loader returns null and leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			long timeNow = System.currentTimeMillis();
			playlistStore.load( this, filename );
			// Even if there wasn't an IOException, this might abort.
			if (playlistStore.isCancelled() || playlistStore.isFailed() ) {
				return null;
			}
			// Example: now 10,000 and timestamp 9,000 give an age of 1,000. With a max age of 500
			// that is STALE. A negative age, meaning a timestamp in the future, is also treated as
			// stale.
			long agePlaylist = timeNow - playlistStore.timestamp;
			if (maxAgeMilliseconds > 0) {
				if ( agePlaylist < 0 || agePlaylist > maxAgeMilliseconds) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}
			}
			Playlist playlist = playlistStore.getPlaylist(this);
			setStatus( PlaylistStatus.FRESH );
			//always reset it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return null;
	}
	/**
	 * Given a context, gets the status the Radio99437_PlaylistManager saved there.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = 
				context.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
		if ( sprefs != null && sprefs.contains( STATUS_KEY ) ) {
			String statusName = sprefs.getString( STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( statusName );
		}
		return result;
	}
	
	/**
	 * Static, so it is shared by every instance of the service and outlives a single started run
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns the prefix of the intent actions, broadcasts and the preferences name.
	 */
	static public String getPackagePrefix() {
		return "com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.";
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename) {
		// Null or empty filenames are rejected before any loader is created. They are reported
		// with ERROR_SAVING and the filename as given.
		if (playlist == null || filename == null|| "".equals( filename )) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		// SAVING also makes onDestroy leave the loader alone, so a save is not marked cancelled by
		// the service being destroyed.
		setStatus( PlaylistStatus.SAVING );
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename );
			setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
	}
	
	private void setStatus( PlaylistStatus status ) {
		// The field is set before the preference, so a broadcastError that follows reports this
		// status.
		this.status = status;
		putStatusPref( STATUS_KEY, status );
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PACKAGE_PREFIX +"broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatusPref( String key, PlaylistStatus status ) {
		SharedPreferences sprefs = getSharedPreferences(PREF_NAME, 
				Context.MODE_PRIVATE );
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
				editor.putString( key, status.name() );
				// commit writes synchronously, so readStatus in another component sees the value
				// once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Assigned in onCreate, before any intent is handled. All broadcasts are local to the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Sends an ERROR broadcast with the current status name. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId	) {
		final Intent intent = new Intent();
        intent.setAction( PACKAGE_PREFIX+"broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( EXTRA_STATUS, status.name() );
        if (filename != null) {
        	intent.putExtra( EXTRA_FILENAME, filename );
        }
        if (playlistId != null) {
        	intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns a reference to the playlist currently loaded into memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step recorded even after
	 * the service has stopped.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context ) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if ( playlistStore.isPending() || playlistStore.isRunning() ) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ( ACTION_LOAD.equals( action ) ) {
			// LOADING is set before validation, so isLoadingOrExpanding reports true at once.
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra(EXTRA_FILENAME );
			// When the extra is missing the age limit is one day; newLoadIntent passes 0 to
			// disable it.
			long maxAgeMilliseconds = intent.getLongExtra
					( EXTRA_MAX_AGE_MILLISECS, ONE_DAY );
			// validate.
			if ((filename == null)  || "".equals(filename) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null);
				return;
			}
			Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
			// A cancel during the load wins over its result, even if a playlist was returned.
			if ( cancelRequested 
					|| ( playlistStore != null && playlistStore.isCancelled() ) 
					|| (expander != null && expander.isCancelled() )   ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}  else {
				if ( playlist != null ) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a successful, uncancelled load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_FILENAME, filename);
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,  playlist.id );
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if ( ACTION_EXPAND.equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );
			// Expansion adds to the playlist already in memory. Without one it fails with
			// ERROR_EXPANDING and no id.
			Playlist addToPlaylist = currentPlaylist;
			String expandedId = null;
			if (addToPlaylist != null) {
				expandedId = addToPlaylist.id;
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			Playlist playlist = null;
			// Missing resource ids default to 0.
			int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0);
			int typesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String saveAsFilename = intent.getStringExtra( EXTRA_FILENAME );
			// Example: the flag true with filename "" gives false. The flag true with a null
			// filename gives true, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					! "".equals( saveAsFilename )
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );
			if ( cancelRequested) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, addToPlaylist.id );
				return;
			} else if ( addToPlaylist != null ) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the current playlist's id, name, directories, descriptor
					// and flags, so the built playlist keeps that identity.
					expander = new Playlist.PlaylistExpander( 
							addToPlaylist.id, 
							addToPlaylist.name    );
					if (expander != null) {
						// read the arrays.
						String [] files = res.getStringArray( filesId );
						String [] titles = res.getStringArray( titlesId );
						String [] descs = res.getStringArray( descsId );
						String [] types = res.getStringArray( typesId );
						expander.filesDir = addToPlaylist.filesDir;
						expander.baseDir = addToPlaylist.baseDir;
						expander.descriptor = addToPlaylist.descriptor;
						expander.flags = addToPlaylist.flags;
						// read the assets into it.
						playlist = expander.expand( files, titles, descs, types ).build();
					}
				}
			}
			// Cancellation is checked after expansion, so a cancel that arrives mid-expansion
			// discards the result.
			if ( expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, expandedId );
				return;
			}
			if (playlist != null) {
				// the new expanded playlist.
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService receives the playlist as it was before expansion, while
				// currentPlaylist is switched to the expanded one below.
				AudioService.onPlaylistExpanded( addToPlaylist );
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,  playlist.id );
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// The save runs on the same worker call, so EXPANDED is followed by SAVING and
					// then SAVED or ERROR_SAVING.
					savePlaylist( playlist, saveAsFilename );
					return;
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, expandedId );
				return;
			}
		} else if ( ACTION_SAVE.equals( action ) ) {
			// Saves whatever playlist is current. If none is loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String saveAsFilename = intent.getStringExtra( EXTRA_FILENAME );
			setStatus( PlaylistStatus.SAVING );
			savePlaylist (playlist, saveAsFilename );
			return;
		} else if ( ACTION_CANCEL.equals( action )) {
			// handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startid ) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if ( playlistStore != null ) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid );
	}
	
	// statics
	
	private final static long ONE_DAY = 86400000l; // one day in msecs.


}
