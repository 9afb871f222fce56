/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job records its progress through setStatus.
 * setStatus keeps the status in a field and also writes it to private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can query it from other components. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so a LOAD or a setCurrentPlaylist call must come first or those jobs report an error. A CANCEL
 * intent is acted on in onStartCommand on the main thread. It flags the volatile cancelled, loader
 * and expander fields, which the worker checks after each long step.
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
 * A {@link IntentService} subclass. It processes the following intents:
 * <p/>
 * <pre><ul>
 * <li><p><b>Load Playlist</b> - Loads a playlist from the given file and saves it as the current playlist.
 *     An intent with some of these actions would be:<br/>
 *     <code>Intent intent</code><br/>
 *     <code>intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.LOAD");</code><br/>
 *     <code>intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", {first_filename_to_try});</code><br/>
 *     <code>context.startService(intent);</code><br/>
 * </p></li>
 *
 * <li><p><b>Expand Current Playlist</b> - Takes the playlist held in static member "currentPlaylist"
 *     then expands it with details from other arrays and saves it as the current playlist.
 *     An intent with some of these actions would be:<br/>
 *     <code>Intent intent</code><br/>
 *     <code>intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.EXPAND");</code><br/>
 *     <code>intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", ***);</code><br/>
 *     <code>intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", ***);</code><br/>
 *     <code>intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", ***);</code><br/>
 *     <code>intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", ***);</code><br/>
 *     <code>context.startService(intent);</code><br/>
 * </p></li>
 *
 * <li><p><b>Save Current Playlist</b> - Takes the playlist held in static member "currentPlaylist"
 *     then saves it with the given filename.</p></li>
 *
 * <li><p><b>Cancel</b> - Stops whatever the Playlist Manager is doing.</p></li>
 *
 * </ul></pre>
 */
public class Radio99430_PlaylistManager extends IntentService {

	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist, and marked cancelled from the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per EXPAND request; onStartCommand and onDestroy may call cancel on it while expand
	 * is still running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the last value given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so the status must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. It is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class. The LOAD and EXPAND branches
	 * check it and then report a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so it is ready before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio99430_PlaylistManager() {
		super("Radio99430_PlaylistManager");
	}

	/**
	 * Builds a LOAD request. Its max age of 0 turns off the staleness check in loadPlaylist, so a
	 * stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String first_filename_to_try) {

		Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.LOAD",
												null, context, Radio99430_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", first_filename_to_try);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough; otherwise it returns null. On the way it sets STALE, NOT_FOUND or
	 * ERROR_LOADING where they apply, while a failed or cancelled loader leaves the status as it
	 * was.
	 */
	private Playlist loadPlaylist(String first_filename_to_try, long max_age) {

		long load_timestamp;
		long millisecs_old;
		Playlist playlist = null;

		// Stored in the field rather than a local, so a CANCEL arriving on the main thread can
		// mark this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {

			load_timestamp = System.currentTimeMillis();
			loader.load(this, first_filename_to_try);

			if (loader.isCancelled() || loader.isFailed()) {
			 // Cancelled or failed: no playlist is returned.
			}
			else {
			 // The age is measured from the moment loading began, against the timestamp the loader
			 // read.
			 millisecs_old = load_timestamp - loader.timestamp;
			 // A max_age of 0 or less disables the check. Example: with the 24-hour default of
			 // 86,400,000 ms, a playlist stamped two days earlier is 172,800,000 ms old and is
			 // STALE. A timestamp in the future gives a negative age and is also STALE.
			 if (max_age > 0 && (millisecs_old < 0 || millisecs_old > max_age)) {
			  setStatus(PlaylistStatus.STALE);
			 }
			 else {
			  playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service hears of the new playlist here, before onHandleIntent
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			 }
			}
		}
		catch (FileNotFoundException fnfe) {
		 // FileNotFoundException is a subclass of IOException, so this catch must come first for
		 // NOT_FOUND to be reported apart from ERROR_LOADING.
		 setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
		 e.printStackTrace();
		 setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status last written by any instance through setStatus, and returns UNKNOWN when
	 * nothing has been stored yet. The stored string goes through PlaylistStatus.valueOf, so it
	 * must match an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {

		SharedPreferences prefs;
		String status_string;
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context_wrapper.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager", context_wrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
         status_string = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(status_string);
    	}
        return status;
	}

    /**
     * Common prefix of every action and broadcast name used in this class.
     */
    public static String getActionPrefix() {
    
    	return "com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist p) {

    	currentPlaylist = p;
	}

	/**
	 * Checks the input, marks SAVING and writes through a loader wrapping the playlist, then
	 * reports SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or a
	 * write that throws gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
		 return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a CANCEL during the save also marks this save loader
		// cancelled. onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {

			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so broadcasts from this instance and
	 * readStatus calls from elsewhere see the same value.
	 */
	private void setStatus(PlaylistStatus new_status) {

	 this.status = new_status;
	 writeStatus("STATUS", new_status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String pref_status, PlaylistStatus value) {

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
		 editor = prefs.edit();
		 if (editor != null) {
		  editor.putString(pref_status, value.name());
		  // commit returns only once the value is stored, so a readStatus call made right after
		  // setStatus sees the new value.
		  editor.commit();
		 }
		}
	}

	/**
	 * Carries the current status name plus whichever of the filename and playlist id are non-null.
	 * Load and save errors pass a filename, while expand errors pass a playlist id.
	 */
	private void broadcastError(String attempted_filename, String attempted_playlist_id) {

		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
		if (attempted_filename != null) {
		 intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", attempted_filename);
		}
		if (attempted_playlist_id != null) {
		 intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", attempted_playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {

    	return currentPlaylist;
	}

	/**
	 * These three checks read the stored status rather than the field, so any component holding a
	 * context can use them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {

		PlaylistStatus status = readStatus(context_wrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {

		PlaylistStatus status = readStatus(context_wrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {

		PlaylistStatus status = readStatus(context_wrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the global instance of the local broadcast manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

	 // While saving, the loader is left alone. Otherwise a pending or running loader is marked
	 // cancelled, so the worker's later isCancelled check reports the load as cancelled.
	 if (status != PlaylistStatus.SAVING) {
	  if (loader != null) {
	   if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	 }
	 if (expander != null) {
	  // A pending or running expander is cancelled whatever the status.
	  if (expander.isPending() || expander.isRunning()) expander.cancel();
	 }
	 super.onDestroy();
	}

	/**
	 * Handles a single requested action (load, expand, save or cancel).
	 * @param intent the request; ignored when null
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		String filename;
		boolean save_after_expanding;
		long max_age_millisecs;

		if (intent == null) return;

		action = intent.getAction();
		if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.LOAD".equals(action)) {

		 // LOADING is written before the filename is checked, so observers see LOADING briefly
		 // even for a request that is then rejected.
		 setStatus(PlaylistStatus.LOADING);
		 filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
		 // Without the extra the limit is 24 hours: 3,600,000 ms times 24 gives 86,400,000 ms.
		 // createLoadIntent always supplies 0 instead.
		 max_age_millisecs = intent.getLongExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000L * 24L);
		 if (filename == null || "".equals(filename)) {
		  setStatus(PlaylistStatus.ERROR_LOADING);
		  broadcastError(filename, null);
		  return;
		 }

		 Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			// A CANCEL sets this flag from the main thread while loadPlaylist runs. It is checked
			// first, so a cancelled load reports CANCELLED_LOADING even if a playlist came back.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Also catches a cancel that reached only the loader or the expander, such as one set
			// by onDestroy.
			if ((this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

		 // On success the playlist becomes the static current playlist before PLAYLIST_LOADED is
		 // sent, so receivers can fetch it with getCurrentPlaylist.
		 if (playlist != null) {
		  // We have a current playlist, so broadcast that it was loaded.

			 if (playlist != null) {
				 Intent new_intent = new Intent();
				 new_intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_LOADED");
				 new_intent.addCategory(Intent.CATEGORY_DEFAULT);

				 // Save a reference at this level too.
				 Radio99430_PlaylistManager.currentPlaylist = playlist;

				 // Add metadata as "extras" to the intent.
				 new_intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
				 new_intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				 broadcaster.sendBroadcast(new_intent);
			 }
		 }
		 else {
		  // We failed to get a list of current tracks, so broadcast a failure.
		   Intent new_intent = new Intent();
		   // The failure broadcast carries the status that loadPlaylist left: STALE, NOT_FOUND or
		   // ERROR_LOADING, or still LOADING when the loader itself reported failure.
		   new_intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		   new_intent.addCategory(Intent.CATEGORY_DEFAULT);

		   // Add metadata as "extras" to the intent.
		   new_intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
		   new_intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		   broadcaster.sendBroadcast(new_intent);
		 }
		}
		else if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.EXPAND".equals(action)) {

		 // Expands the static current playlist using four string-array resources named by id. The
		 // old playlist's id, name, timestamp, creator, description and stream URL are copied into
		 // the expander so the new playlist keeps them.
		 setStatus(PlaylistStatus.EXPANDING);
		 Playlist old_playlist = Radio99430_PlaylistManager.currentPlaylist;
		 String old_playlist_id = null;
		 if (old_playlist != null) {
		  old_playlist_id = old_playlist.id;
		 }
		 Playlist new_playlist = null;
		 int files_resource_id = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
		 int titles_resource_id = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
		 int descriptions_resource_id = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		 int track_types_resource_id = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		 filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
		 // A save runs only when the SAVE_AFTER_EXPANDING extra is true and the filename is not
		 // the empty string. A null filename still passes this test, and savePlaylist then reports
		 // ERROR_SAVING.
		 save_after_expanding = !"".equals(filename)
				 && intent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		 Resources resources;

		 if (old_playlist != null) {

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlist.id);
				return;
			}
			else {
		  resources = this.getResources();
		  if (resources != null) {

			   // Kept in the field so onStartCommand and onDestroy can cancel it while expand
			   // runs.
			   this.expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);

		   if (expander != null) {
		    // The four arrays are read before expand is called. Their ids come straight from the
		    // intent extras, with 0 as the default.
		    String[] files = resources.getStringArray(files_resource_id);
		    String[] titles = resources.getStringArray(titles_resource_id);
		    String[] descriptions = resources.getStringArray(descriptions_resource_id);
		    String[] track_types = resources.getStringArray(track_types_resource_id);
				expander.timestamp = old_playlist.timestamp;     // Timestamp.
				expander.createdBy = old_playlist.createdBy;     // Created by.
				expander.description = old_playlist.description; // Description.
				expander.streamUrl = old_playlist.streamUrl;     // Main SHOUTcast Stream URL
				new_playlist = expander.expand(files, titles, descriptions, track_types).build();
		   }
		  }
			}

		  // Checked after expand returns, so a cancel that arrived during the expansion wins over
		  // a playlist that was built anyway.
		  if (this.expander != null && this.expander.isCancelled()) {
		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   broadcastError(null, old_playlist_id);
		   return;
		  }

		  if (new_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed old_playlist; the static current playlist is replaced by
				// new_playlist only afterwards.
				AudioService.onPlaylistExpanded(old_playlist);

				if (new_playlist != null) {
					 Intent new_intent = new Intent();
					 new_intent.setAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					 new_intent.addCategory(Intent.CATEGORY_DEFAULT);

					 // Save a reference at this level too.
					 Radio99430_PlaylistManager.currentPlaylist = new_playlist;

					 // Add metadata as "extras" to the intent.
					 new_intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
					 broadcaster.sendBroadcast(new_intent);
				}
		   // A save started here goes through savePlaylist, which overwrites EXPANDED with SAVING
		   // and then SAVED or ERROR_SAVING.
		   if (save_after_expanding) {
		    savePlaylist(new_playlist, filename);
		   }
		  }
		  else {
		   setStatus(PlaylistStatus.ERROR_EXPANDING);
		   broadcastError(null, old_playlist_id);
		  }
		 }
		 else {
		  // No current playlist was set, so the error broadcast carries neither a filename nor a
		  // playlist id.
		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, null);
		 }
		}
		else if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.SAVE".equals(action)) {

		 // Saves whatever the static current playlist holds. savePlaylist sets SAVING again and
		 // reports ERROR_SAVING when there is no playlist or the filename is null or empty.
		 setStatus(PlaylistStatus.SAVING);
		 Playlist old_playlist = Radio99430_PlaylistManager.currentPlaylist;
		 filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
		 savePlaylist(old_playlist, filename);
		}
		else if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.CANCEL".equals(action)) {

		 // Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker sees it. This lets CANCEL
	 * interrupt a running job instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf asks the system to stop the service, which ends with onDestroy.
			this.stopSelf();
		}

		// Every intent, CANCEL included, is passed on to super.onStartCommand, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
