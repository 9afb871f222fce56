/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, and CANCEL is acted on at once in onStartCommand. Each
 * step records a PlaylistStatus through setStatus, which also writes it to private shared
 * preferences, so other components can query progress through readStatus and the is... helpers.
 * Results go out as local broadcasts. The static loadedPlaylist is the playlist shared with the
 * app: it is set when a load or expansion succeeds or through setLoadedPlaylist, and EXPAND and
 * SAVE act on it. onStartCommand and onDestroy mark the current loader or expander as cancelled,
 * and onHandleIntent checks those marks after the work returns.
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
 * Manages loading and saving playlists.
 */
public class Radio99429_PlaylistManager extends IntentService {

	/**
	 * The loader and expander are replaced by each request. They are volatile because
	 * onStartCommand and onDestroy touch them on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * The status will be saved to preferences as it changes, so that we can
	 * read the value from either an activity or a service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * For playlists loaded from file, parsed, or expanded by this service.
	 * Initialized to null.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Obtained in onCreate, which IntentService runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio99429_PlaylistManager() {
		super("Radio99429_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action equals getActionPrefix() plus "action.LOAD". The extras use a key prefix
		// without "Radio99429", which must match the keys read in onHandleIntent.
		Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.LOAD",
				null, context, Radio99429_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. The last
	 * three set STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed load leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// The time is taken before the load, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			playlistIo.load(this, filename);
			if (playlistIo.isCancelled() || playlistIo.isFailed()) {
				return null;
			}
			long lastModified = playlistIo.timestamp;
			long age = now - lastModified;
			// For example, with a max age of 86400000 a file written 90000000 ms ago gives an age
			// above the limit and is STALE. A timestamp later than now gives a negative age and is
			// STALE too.
			if (maxAgeMilliSecs > 0L) {
				// Make sure it isn't too old or in the future.
				boolean obsolete = (age < 0L) || (age > maxAgeMilliSecs);
				if (obsolete) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistIo.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told of the load before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads playlist status from preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper currentContext) {
		// Returns UNKNOWN when the key has never been written. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match the ones setStatus and writeStatusPref
		// write.
		SharedPreferences prefs = currentContext.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * The prefix of the action and broadcast strings used in this class. Extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.";
	}
	
	/**
	 * Sets the playlist shared with the rest of the app.
	 * 
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These checks read the stored status, so they reflect the last status written, even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = readStatus(currentContext);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = readStatus(currentContext);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = readStatus(currentContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread. A loader that is saving is left alone so the write can finish, but
	 * a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// The SAVING action can't be preempted.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/**
	 * IntentService calls this on its worker thread for one queued intent at a time, so requests
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty filename is reported as ERROR_LOADING. broadcastError leaves
				// out the filename extra when it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from any source (the flag, the loader or the expander) turns the
					// result into CANCELLED_LOADING, even when a playlist was returned.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The broadcast carries the status left by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so a load or setLoadedPlaylist must come
				// first. Otherwise ERROR_EXPANDING is broadcast with no id.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent. The four string
					// arrays are passed to expand in the order files, titles, descriptions, track
					// types.
					int filesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                            0);
					int titlesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                            0);
					int descriptionsResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
					int trackTypesResId = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
					String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
					// A save needs SAVE_AFTER_EXPANDING to be true and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                                    , false);

					// Checks the cancel flag before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id,
										oldPlaylist.name);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copies the fields the constructor does not take, so the
									// expanded playlist keeps the old metadata.
									expander.description = oldPlaylist.description;
									expander.subtitle = oldPlaylist.subtitle;
									expander.category = oldPlaylist.category;
									expander.created = oldPlaylist.created;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel of the expander during expand wins over any playlist it built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the old playlist. broadcastPlaylistExpanded
							// then replaces loadedPlaylist with the new one.
							AudioService.onPlaylistExpanded(oldPlaylist);
							broadcastPlaylistExpanded(playlist);

							if (saveExpandedPlaylist) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist. While the status is SAVING, onDestroy does not cancel
				// the loader.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a missing or empty filename. Otherwise it wraps
	 * the playlist in a new loader, which replaces playlistIo.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}

			try {
				// Blocks the worker thread until the write returns or throws.
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step. The status broadcasts read the field, and
	 * readStatus reads the preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}

	/**
	 * Writes a PlaylistStatus to preferences under the given key.
	 * 
	 * @param key
	 * @param status
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so a readStatus call made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishes the playlist before the broadcast, so receivers that call getLoadedPlaylist
        // get the new one.
        loadedPlaylist = playlist;
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status that explains why no playlist was loaded.
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the shared playlist before receivers are told.
		loadedPlaylist = playlist;
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status just before this call, so the extra carries the reason for the
		// error.
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
