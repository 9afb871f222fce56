/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls, bound
 * to AudioService for playback and to AudioCacheService for downloaded copies. The playlist is
 * built straight from resource arrays, or loaded and expanded by the Radio99430_PlaylistManager
 * service, which hands its result back through a static slot plus a local broadcast. Playback
 * changes come back as local broadcasts that update the title, elapsed time and buttons and start
 * a CacheSyncTask, which brings cache records in line with the playlist. Track info lookups run as
 * async tasks feeding dialogs 2 and 3, with their results kept in fields that survive recreation
 * through the saved state bundle. Services are bound and receivers registered in onStart and
 * released in onStop, and most callbacks check the service fields for null because binding
 * completes later.
 */
package com.ixlevan.usaclassicrock;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, the row click listener for PlaylistAdapter,
 * and the builder of each row's context menu.
 */
public class Radio99430 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean debugMode = true;
	/**
	 * Static, so one checker is shared by every instance. isParentReachable asks it about the
	 * "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set only from a toolbar swatch whose color is not -1. It becomes the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
	 * no_track string when playback stops or the now-playing text changes.
	 */
	private String nowPlayingTitle;
	/**
	 * Comes from the binder in onServiceConnected and is set to null in onDestroy. Until the bind
	 * completes it is null, so callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService, so it turns true when the bind is requested, before
	 * the connection callback runs.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * These receivers are non-null only between onStart and onStop. The null checks in onStart
	 * keep each one from being registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcaster;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description. It is saved and restored so a recreated
	 * dialog reopens at the same place, and it is reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. fillTrackInfo or showTrackTags fill them, onPrepareDialog displays
	 * them, and the state bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress. It is saved as "GettingTrackInfo", so a recreated
	 * activity still counts the lookup as pending and dialog 3 can start it again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared once results are shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup failed. isNewHtml compares against it so
	 * that stream is not queried again, and it is saved as "LastBad7Html". It is written from task
	 * callbacks, hence volatile.
	 */
	volatile String lastHtml;
	/**
	 * When true, the playlist comes from the manager service: it is saved in onStop and reloaded
	 * or re-expanded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. It is cleared once
	 * autoplay has been considered, whether or not a track started.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set while a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null before the options menu exists or when the refresh item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner should run once the menu item exists. It is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. The dialog's OK and cancel listeners clear it, and onCreate
	 * reads the saved value to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It is replaced as a whole by load and expand broadcasts, and by the
	 * service's own instance on bind when both are the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheBinding pendingCacheTask;
	/**
	 * Views below are looked up lazily on first use. onStop clears trackTitleView and seekBar so
	 * they are found again after the layout is shown anew.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset. onCreate replaces it with AccentColors.getDefault, and its label is the
	 * share text fallback.
	 */
	int currentStationId = -1;
	/**
	 * Request code and row kept across the permission dialogs and the settings round trip. -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting values that applyToolbarColor replaces from onCreate and from onToolbarSwatchReady.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding covers the time between
	 * bindService and that callback, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * No code in this class assigns these flags, so as initialised here the context menu offers
	 * share but no ringtone, notification or alarm items.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each tick of titleBlinker to alternate the time text's visibility.
	 */
	private boolean timeTextShown = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread that builds the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row from the launching intent's "AutoPlayTrack" extra, -1 when absent. It wins over
	 * autoPlayFirstTrack and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's playlist and service fields through this reference from
		// its background thread.
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Goes through the playlist and, for each item with a cache record, reconciles persistence
	 * with the keep-cached setting and the file on disk, starts queued downloads, and marks the
	 * current item's play state. It returns whether any record changed, so the list can be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio99430 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// The playlist and service references are read once, so a field reassignment during
			// the run does not switch objects mid-loop.
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean dirty = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = PlaybackCacheHelper.isKeepCachedEnabled();
				boolean autoDownloadEnabled = PlaybackCacheHelper.isAutoDownloadEnabled();
				if (currentService != null) {
					boolean samePlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in as the
					// current item, so no row matches as current.
					AudioItem currentItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					// Cancellation is checked before each item, so a cancelled sync stops between
					// items rather than mid-update.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A persistent record stays persistent only while keep-cached is
								// on and its file still exists. Otherwise it is demoted.
								if (cacheItem.persistent) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPersistent(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPersistent(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are fetched only with auto-download on, and only
								// when downloadable and not a live stream.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current item of the service's playlist gets STREAMING or PLAYING
							// while playing, or PAUSED while paused. In any other state, such as
							// stopped, the continue leaves its record untouched and does not mark
							// the list dirty.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState status;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!currentService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, status);
								dirty = true;
							}
						}
					}
				} else {
					// Without a bound audio service only persistence is reconciled. Play states
					// and queued downloads are left alone.
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.persistent) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPersistent(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPersistent(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return dirty;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled run, or one with no change, leaves the list alone. Otherwise the adapter
			// redraws every row.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the "listening to" text. Details follow the title in parentheses in album, artist,
	 * year order, comma separated, with empty parts skipped. For example, title "T", artist "B"
	 * and year "Y" give "T (B, Y)", and a title alone gives "T". A shareable item gets a space and
	 * its url appended. With no title the url alone is used. A null item, or one with neither title
	 * nor url, gives an empty string, so callers fall back to the station label.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// With a shareable item the url follows after a space. For example, "T (B, Y)"
				// with url "u" gives "T (B, Y) u".
				trackText = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		// An empty result stays empty rather than being wrapped in listening_to, which lets
		// callers detect it and use the station label.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/**
	 * Stores the request code and row first, because the rationale dialog, the system prompt and
	 * onRequestPermissionsResult all resume from those fields. The action runs at once only when
	 * storage write permission is already granted.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionState = ContextCompat.checkSelfPermission(this, permission);
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (permissionState != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only OK goes on to the system request, which reuses the stored request code.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio99430.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, dialogClickListener, cancelListener);
				return;
			}
			// The system prompt's answer arrives in onRequestPermissionsResult with the same
			// request code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Maps request codes to sound types as getSoundTypeName expects: 1 gives 1 (ringtone), 2
		// gives 2 (notification), 3 gives 4 (alarm). Any other code does nothing.
		switch (requestCode) {
			case 1:
				setAsRingtoneOrSound(trackIndex, 1);
				break;
			case 2:
				setAsRingtoneOrSound(trackIndex, 2);
				break;
			case 3:
				setAsRingtoneOrSound(trackIndex, 4);
				break;
			default:
				break;
		}
		// Cleared here because this path acted at once and no callback will follow.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * the caller allows. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.LOAD", null, this, Radio99430_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99430_playlist.json");
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Task callbacks reach this. Task and pending item are cleared first, so saved state no longer
	 * treats the lookup as pending. The dialog work is posted to the handler, where the progress
	 * dialog 3 is removed and dialog 2 is shown, which runs onPrepareDialog over the fields filled
	 * here.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio99430.this.removeDialog(3);
					Radio99430.this.fillTrackInfo(item, trackInfo);
					Radio99430.this.trackInfoScrollY = 0;
					Radio99430.this.showingTrackInfo = true;
					Radio99430.this.showDialog(2);
					Radio99430.this.isNewHtml(item.uri);
				}
			});
		}
	}

	// A file's tags: the item's title and description with its artist, album and year.
	private void showTrackTags(final AudioItem item, final String artist, final String album, final String year) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		// Works like showTrackInfo, except the tags come in as arguments and no stream statistics
		// are shown.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio99430.this.removeDialog(3);
					Radio99430.this.trackInfoTitle = item.title;
					Radio99430.this.trackInfoShoutcast = "";
					Radio99430.this.trackInfoArtist = artist;
					Radio99430.this.trackInfoAlbum = album;
					Radio99430.this.trackInfoYear = year;
					Radio99430.this.trackInfoDescription = item.description;
					Radio99430.this.trackInfoScrollY = 0;
					Radio99430.this.showingTrackInfo = true;
					Radio99430.this.showDialog(2);
				}
			});
		}
	}

	// The lookup failed: the progress dialog gives way to the failure message, dialog 4.
	private void showTrackInfoError() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio99430.this.removeDialog(3);
					Radio99430.this.showDialog(4);
				}
			});
		}
	}

	/**
	 * Builds the info dialog strings. TrackInfo2.empty is compared by identity as the no-data
	 * value.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String trackInfoShoutcast;
		// Live stream statistics: the title gains the stream's song title after a blank line, and
		// a five-line summary is built of online status, current and unique listeners, peak,
		// maximum and bitrate.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		// Artist, album and year are blanked so values from an earlier file lookup do not show in
		// a stream's dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, then stores its name
	 * under PLAYLIST_MODE, where getPlaybackMode reads it back later. A null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlistFromService = null;
		if (this.audioService != null) {
			playlistFromService = this.audioService.getPlaylist();
		}
		if (playlistFromService != null) {
			playlistFromService.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service takes the mode through its setter, the local playlist directly. The name is
	 * stored under REPEAT_MODE, which PlaylistManagerReceiver reads when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. A back
	 * press or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if ((playing) && (isPlaylistPlaying())) {
			showPause = true;
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url counts as not new, so dialog 3 shows the item without querying the stream.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(this.lastHtml);
	}

	/**
	 * Opens the system screen for changing system settings for this package with request code 50.
	 * onActivityResult checks the grant again and, if granted, continues to the storage step with
	 * the stored code and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		final String message;
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
							startActivityForResult(intent, 50);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use and then only
	 * updated.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's text color. If that theme attribute cannot be resolved,
	 * textColor keeps its previous value. The accent is the theme's secondary color when the theme
	 * resolves, otherwise the text color. Play, pause and stop are tinted with SRC_IN, and the
	 * title and time texts take the text color.
	 */
	private void applyToolbarColor(int color) {
		int themeId;
		if (color == -1) {
			themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.textColor = color;
			}
		} else {
			this.textColor = color;
		}
		this.accentColor = this.textColor;
		themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.textColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.textColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row with an item, not a live stream,
	 * and, for ringtones only, a phone radio, with a toast for each failure. It then hands the
	 * item, the playlist folder and the type to SetRingtoneService, which reports back by
	 * broadcast.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int soundType) {
		if (isExternalStorageReady()) {
			if (this.playlist != null) {
				AudioItem itemToSet = null;
				boolean validIndex = this.playlist.isValidIndex(trackIndex);
				if (validIndex) {
					itemToSet = this.playlist.getItem(trackIndex);
				}
				if (itemToSet != null) {
					if (itemToSet.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", itemToSet);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String textToSet) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(textToSet);
		}
	}

	/**
	 * The title is remembered in nowPlayingTitle even when the view cannot be found, so it can
	 * still be saved and compared.
	 */
	private void setTrackTitle(String titleToSet) {
		this.nowPlayingTitle = titleToSet;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(titleToSet);
		}
	}

	/**
	 * Only types 1, 2 and 4 have names. Any other value throws, and the callers in this class pass
	 * only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int soundTypeNameId;
		switch (soundType) {
		case 1:
			soundTypeNameId = R.string.ringtone;
			break;
		case 2:
			soundTypeNameId = R.string.notification_sound;
			break;
		case 4:
			soundTypeNameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(soundTypeNameId);
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Puts an empty descriptor into the manager's static slot before starting the service: its
	 * key, shuffle mode from getPlaybackMode, repeat OFF, and the class name as id. The resource
	 * array ids tell the manager what to expand, and the result is saved afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99430_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio99430/radio_playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio99430_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99430_track_files);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99430_track_titles);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99430_track_descriptions);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99430_track_types);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99430_playlist.json");
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The adapter is created on first use and later only handed the new playlist, and the saved
	 * scroll position is restored. A requested row wins over the first track. Either plays only
	 * when the service is stopped, or paused on another playlist. For example, AutoPlayTrack 2
	 * with the service paused on this playlist plays nothing, but still clears the request. With
	 * no service yet, the flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio99430);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayFirstTrack) {
					// Returning here keeps autoPlayFirstTrack untouched, though it is already
					// false on this path.
					return;
				}
				boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			this.autoPlayFirstTrack = false;
		}
	}

	/**
	 * This file holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins, and valueOf needs an exact enum name. Without one the mode comes
	 * from the local playlist, then the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playbackMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			playbackMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (playbackMode == null) {
			if (this.playlist != null) {
				playbackMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playbackMode = this.audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	/**
	 * getPreferences is this activity's private file, separate from the one getPrefs returns.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The default 0 starts the list at the top when nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state and current
	 * index. onPause and the refresh action call this, and restoreListPosition reads "listIndex"
	 * back.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; position 0 is stored instead.
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * "Playing" here means the service holds the same playlist, not that audio is sounding.
	 */
	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (this.audioService != null) {
			if (this.playlist != null) {
				Playlist audioPlaylist = this.audioService.getPlaylist();
				playlistPlaying = this.playlist.isSameAs(audioPlaylist);
			}
		}
		return playlistPlaying;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when the
	 * title view is not yet cached, which is after onStop or playTrack cleared it. A position of
	 * -1 shows "0:00", and while playing the first progressUpdater run is queued one second later.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && isPlaylistPlaying()) {
			if (this.audioService.isActive()) {
				if (this.trackTitleView == null) {
					String currentTitle = this.audioService.getNowPlayingText();
					setTrackTitle(currentTitle);
				}
				int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * If the menu item exists the spinner starts now and nothing stays pending. Otherwise
	 * refreshSpinning stays true, so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshSpinner() {
		boolean startWhenReady;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		this.refreshSpinning = startWhenReady;
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	private static boolean isExternalStorageReady() {
		String state = Environment.getExternalStorageState();
		// "mounted" is Environment.MEDIA_MOUNTED. Read-only or missing storage fails the check.
		return "mounted".equals(state);
	}

	private boolean hasPhoneService() {
		boolean hasService = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			// PHONE_TYPE_NONE is a device without a phone radio. A missing TelephonyManager is
			// treated as having one.
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasService = true;
			}
		} else {
			hasService = true;
		}
		return hasService;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 (M) no special grant exists, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * The playlist goes into the manager's static slot before the service starts, and the service
	 * saves whatever the slot holds then. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.action.SAVE", null, this,
				Radio99430_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99430_playlist.json");
		Radio99430_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * The playlist's current index is set even if nothing plays after. The adapter lookup checks
	 * the row, and the service gets this playlist and a play intent for it. Clearing
	 * trackTitleView makes updatePlaybackUi fetch the new title. When not yet bound, the same
	 * intent is used to bind, and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Checks that a cached file for the given path is present on disk.
	private boolean cacheFileExists(String path) {
		// The cache service resolves the stored file name to a path. A null or empty name, or no
		// bound cache service, counts as absent.
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	// Brings the service playlist in line with a newly loaded or expanded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist no longer matches the local one but is the same playlist as
		// the new one, its current row is found again in the new list, by item and then by uri.
		// For example, a service at index 3 whose item moved to index 5 leaves the new list at 5.
		// A service on an unrelated playlist is left alone. Otherwise the service takes the new
		// playlist along with its playback state.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void stopTimeBlink() {
		// Visibility is restored, because stopping mid-cycle can leave the time text hidden.
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (this.titleBlinker != null) {
			this.titleBlinker.start();
		}
	}

	private void resetProgress() {
		// The seek bar may be absent from the layout, but the time text is reset either way.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id of each item encodes the action and the item id holds the row position, and
		// onContextItemSelected decodes both. The info entry is offered only when the row has an
		// item.
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			AudioItem itemAt = this.playlist.getItem(position);
			if (itemAt != null) {
				menu.setHeaderTitle(itemAt.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((this.ringtoneEnabled) && (hasPhoneService())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99430_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission used. With the grant, the flow
		// continues to the storage permission step, and without it the pending request is dropped.
		// Every result still reaches super.
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
					setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the current index, or at 0 without
	 * a playlist. Pause and stop only send the service actions.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					String action = this.audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, this.audioService.getClass());
					int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return;
			}
			if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return;
			}
			// When the service holds this playlist, the service moves to the previous or next
			// track. Otherwise only the local index moves and the list redraws, with no sound.
			if (viewId == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the effective mode from getPlaybackMode, so a saved preference
				// decides even if the playlist differs.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			}
			if (viewId == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, then ONE_TRACK, then ALL_TRACKS, and back
				// to OFF. A missing playlist or repeat mode counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 carries no row, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Remembers the row and shows progress dialog 3. Its onPrepareDialog starts the actual
		// lookup.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(itemId);
				if (selectedItem != null) {
					this.pendingTrackInfoItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		AudioItem currentItem;
		switch (groupId) {
		// Groups 1 to 3 need the write-settings grant first and then storage permission. The
		// request code passed on is the group number.
		case 1:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (this.notificationSoundEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (this.alarmSoundEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			// Shares the item's listening text, or the station label when the item gives none.
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null) {
						String text = buildNowPlayingText(currentItem);
						String subject = text.length() == 0
								? getString(R.string.listening_to, AccentColors.getLabel(this, this.currentStationId))
								: text;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", subject);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				currentItem = this.playlist.getItem(itemId);
				if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
					// Two distinct request ids from IdGenerator keep the two PendingIntents apart.
					// Equal request codes with equal intents would make the system reuse one
					// PendingIntent. The play intent carries the playlist id, the manager's action
					// prefix, the title when present, and a load intent, so the download can start
					// playback when it finishes.
					int requestId = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = currentItem.title;
					Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
							Radio99430_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
					}
					Intent loadIntent = Radio99430_PlaylistManager.createLoadIntent(this, "Radio99430_playlist.json");
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (autoplayIntent != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(currentItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", currentItem.uri);
							downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Downloads without autoplay, by direct call when the cache service is bound and by intent
		// otherwise.
		case 12:
			if (this.playlist != null) {
				currentItem = this.playlist.getItem(itemId);
				if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
					if (this.audioCacheService == null) {
						Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", currentItem.uri);
						downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
						startService(downloadIntent);
						break;
					}
					this.audioCacheService.download(currentItem.uri);
				}
			}
			break;
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				currentItem = this.playlist.getItem(itemId);
				if (currentItem != null) {
					this.audioCacheService.cancelDownload(currentItem.uri);
				}
			}
			break;
		// Both groups start the row through playTrack.
		case 14:
		case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current one of the playlist the service
		// holds.
		case 16:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoStart(false);
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoStart(false);
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		// Sets the row's cache item size to 0. If that row is playing from this playlist, playback
		// stops first. The list redraws only when something changed.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Deletes the downloaded copy, by direct call when bound and by intent otherwise.
			if (this.playlist != null) {
				currentItem = this.playlist.getItem(itemId);
				if (currentItem != null) {
					if (this.audioCacheService == null) {
						Intent deleteIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", currentItem.uri);
						startService(deleteIntent);
						break;
					}
					this.audioCacheService.deleteDownloadedFile(currentItem.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99430_activity_title);
		// The controls stub is inflated before the buttons are looked up, since they live in the
		// inflated layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// recyclerView is assumed non-null from here on, and several methods use it without a
		// check.
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.currentStationId == -1) {
			this.currentStationId = AccentColors.getDefault(this);
		}

		boolean trackInfoPending;
		// Restores the track info texts, the scroll, the pending lookup and the refresh flags
		// written by onSaveInstanceState. A restored pending item also counts as info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.nowPlayingTitle = savedInstanceState.getString("StatusText");
			if (this.nowPlayingTitle != null) {
				setTrackTitle(this.nowPlayingTitle);
			}
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Autoplay is armed only for a fresh start that did not come from a notification. Rotation
		// and notification taps leave the current playback alone.
		this.autoPlayFirstTrack = savedInstanceState == null && !fromNotification;
		// If the manager is already loading or expanding, this waits for its broadcast instead of
		// starting another request.
		if (!Radio99430_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio99430_track_types, R.array.Radio99430_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. The age passed is 0 instead when a track info dialog is
				// showing or pending.
				loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built at once from the resource arrays,
				// with the same key, modes and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = ("Radio99430/radio_playlist_12");
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio99430_track_files,
						R.array.Radio99430_track_titles, R.array.Radio99430_track_descriptions,
						R.array.Radio99430_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these. A restored activity already has them from the
			// bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio99430_track_types, R.array.Radio99430_track_files);
			}
			if (Radio99430_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(3);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService("window");
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the toolbar theme's text color until a swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The view is kept in a field so onPrepareDialog can fill it each time the dialog is
			// shown. OK and cancel both clear showingTrackInfo.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener alertOkListener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Radio99430.this.showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio99430.this.showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, alertOkListener)
					.setOnCancelListener(dialogOnCancelListener)
					.create();

		case 3:
			// Indeterminate progress for the lookup. Cancelling it stops the running task and
			// forgets the pending item, but only when a task exists.
			final ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					if (Radio99430.this.trackInfoTask != null) {
						Radio99430.this.trackInfoTask.cancel(true);
						Radio99430.this.trackInfoTask = null;
						Radio99430.this.pendingTrackInfoItem = null;
						Radio99430.this.removeDialog(3);
					}
				}
			});
			return infoDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled, the share item always shows as an action with its icon.
		// Otherwise it is removed.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. A spinner requested before the menu existed
		// starts now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup keeps its callbacks from posting dialog work to a dead activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistView's restore returns to it
			// after expansion.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
		// item's url when shareable. Without an active service it uses the local playlist's
		// current item. The station label is the last fallback.
		case R.id.share: {
			String shareText = "";
			if (this.audioService != null && this.audioService.isActive()) {
				String currentTitle = this.audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			String text = shareText.length() == 0
					? getString(R.string.listening_to, AccentColors.getLabel(this, this.currentStationId))
					: shareText;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;
		}
		// Both shuffle items leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause.
		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each section's heading, divider line and text are shown only for a non-empty value. An
		// empty title falls back to track_has_no_title. The saved scroll is applied in a post,
		// after the dialog has laid out.
		if (dialogId == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio99430.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (dialogId == 3) {
			final AudioItem infoItem = this.pendingTrackInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					if (isNewHtml(infoItem.uri)) {
						this.pendingTrackInfoItem = infoItem;
						TrackInfoTaskCallback streamListener = new TrackInfoTaskCallback() {
							@Override
							public void onComplete(String artist, String album, String year, String html) {
								Radio99430.this.showTrackInfo(infoItem, TrackInfo2.parse(html));
							}

							@Override
							public void onError(String html) {
								// No answer (the task gives the url back) shows the item alone, and
								// the stream is asked again next time. Anything else records the url
								// and shows the failure.
								if (html != null && html.equals(infoItem.uri)) {
									Radio99430.this.showTrackInfo(infoItem, TrackInfo2.empty());
								} else {
									Radio99430.this.lastHtml = infoItem.uri;
									Radio99430.this.showTrackInfoError();
								}
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { infoItem.uri });
						return;
					}
					showTrackInfo(infoItem, TrackInfo2.empty());
					return;
				}
				this.pendingTrackInfoItem = infoItem;
				TrackInfoTaskCallback infoListener = new TrackInfoTaskCallback() {
					@Override
					public void onComplete(String artist, String album, String year, String html) {
						Radio99430.this.showTrackTags(infoItem, artist, album, year);
					}

					@Override
					public void onError(String html) {
						Radio99430.this.showTrackInfoError();
					}
				};
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.trackInfoTask = assetTask;
					try {
						String url = infoItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// The playlist folder is prefixed when set. For example, folder "audio"
						// and uri "a.mp3" open "audio/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException ioException) {
						ioException.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio99430.this.showTrackInfo(infoItem, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { infoItem.uri });
				return;
			}
			// With no pending item, as after a lookup that finished before recreation, the
			// restored progress dialog is removed.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio99430.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are those set by setAsSoundWithPermission and map to sound types 1,
		// 2 and 4. An empty result array, from an interrupted request, does nothing. The pending
		// request is cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtoneOrSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtoneOrSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAsRingtoneOrSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed. EXPANDED status expands again, and SAVED
		// reloads with the 24-hour age. Other statuses do nothing.
		if (this.playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio99430_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same keys onCreate reads. The scroll offset is taken from the live
		// view only while dialog 2 is showing.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.nowPlayingTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read at each start, so a changed player preference takes effect when the screen returns.
		this.playMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind between bindService and onServiceConnected.
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			// Binding with the START action and player type 3. The connection callback then fills
			// audioService.
			Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// The cache binding result is stored directly. Its callback loads the cache files and
			// starts a sync.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			// All receivers go on the local broadcaster, so only broadcasts from inside the app
			// arrive.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcaster.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcaster.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcaster.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// Before the bind completes this does nothing, and onServiceConnected repeats the update.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves unless the manager is already saving or expanding, which would save anyway.
		if (this.playlistIsExpandable && !Radio99430_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds also while a bind is still pending, so no connection outlives the stop.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcaster.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcaster.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcaster.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The blinker is started again from onServiceConnected after the next bind if still
		// paused.
		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int mutedColor) {
		// A color of -1 leaves the controls background as it is. The muted color still goes to
		// applyToolbarColor, where -1 means the theme's text color.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder hands over the service, which is then the same object the other methods
			// call directly.
			Radio99430.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio99430.this.serviceBound = true;
			Radio99430.this.updatePlaybackUi();
			if (Radio99430.this.audioService != null && Radio99430.this.isPlaylistPlaying()
					&& Radio99430.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio99430.this.startTimeBlink();
			}
			if (Radio99430.this.playlist != null && Radio99430.this.audioService != null) {
				Playlist svcPlaylist = Radio99430.this.audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// When both hold the same non-empty playlist, the activity adopts the
					// service's instance, so index changes made by the service appear in the list.
					// An empty or missing service playlist is replaced by the activity's.
					if (Radio99430.this.playlist.isSameAs(svcPlaylist)) {
						Radio99430.this.playlist = svcPlaylist;
						Radio99430.this.audioService.playerType = 3;
						Radio99430.this.audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio99430.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					Radio99430.this.audioService.setPlaylist(Radio99430.this.playlist);
					Radio99430.this.audioService.playerType = 3;
					Radio99430.this.audioService.setAutoStart(false);
				}
				// Pending auto-play runs here when binding completes after the playlist was ready.
				// The requested track wins over the first one, and both flags are cleared.
				// As in refreshPlaylistView, playback starts only when the service is stopped or
				// paused on another playlist.
				boolean isSame = Radio99430.this.playlist.isSameAs(Radio99430.this.audioService.getPlaylist());
				boolean canAutoPlay = Radio99430.this.audioService.isStopped()
						|| (Radio99430.this.audioService.isPaused() && !isSame);
				if (Radio99430.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Radio99430.this.playTrack(Radio99430.this.autoPlayTrack);
					}
					Radio99430.this.autoPlayTrack = -1;
					Radio99430.this.autoPlayFirstTrack = false;
					return;
				}
				if (Radio99430.this.autoPlayFirstTrack) {
					if (canAutoPlay) {
						Radio99430.this.playTrack(0);
					}
					Radio99430.this.autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes. audioService keeps its last reference.
			Radio99430.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio99430.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio99430.this.cacheBound = true;
			// The shared cache file is selected first and this activity's own file is merged after
			// it. The sync that follows then lines the merged records up with the playlist.
			Radio99430.this.audioCacheService.switchToFile("audio_cache.dat");
			Radio99430.this.audioCacheService.loadAndMerge("Radio99430_cache.dat");
			Radio99430.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio99430.this.cacheBound = false;
			Radio99430.this.pendingCacheTask = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio99430.this.currentTimeView != null) {
				TextView timeView;
				int visibility;
				// The flag flips on every tick. Starting from false, the first tick hides the time
				// and the next shows it again.
				if (Radio99430.this.timeTextShown) {
					timeView = Radio99430.this.currentTimeView;
					visibility = View.VISIBLE;
				} else {
					timeView = Radio99430.this.currentTimeView;
					visibility = View.INVISIBLE;
				}
				timeView.setVisibility(visibility);
				Radio99430.this.timeTextShown = !Radio99430.this.timeTextShown;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time from the service and reposts itself every 1000 ms while
	 * playing. It posts through the seek bar when present, otherwise through the time view. A
	 * position of -1 shows "0:00", and the chain ends once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio99430.this.audioService != null) {
				if (Radio99430.this.seekBar != null) {
					int position = Radio99430.this.audioService.getPosition();
					if (position != -1) {
						Radio99430.this.seekBar.setProgress(position);
						Radio99430.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio99430.this.seekBar.setProgress(position);
						Radio99430.this.setTimeText("0:00");
					}
					if (Radio99430.this.audioService.isPlaying()) {
						Radio99430.this.seekBar.postDelayed(Radio99430.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = Radio99430.this.audioService.getPosition();
				if (position != -1) {
					Radio99430.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio99430.this.setTimeText("0:00");
				}
				if (Radio99430.this.audioService.isPlaying()) {
					Radio99430.this.currentTimeView.postDelayed(Radio99430.this.progressUpdater, 1000L);
				}
			}
		}
	};

	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the new title and resets progress. Stopped clears the title
				// unless it is already the no_track placeholder. Playing refreshes the whole UI.
				// Paused starts the blinking time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (nowPlayingTitle != null && !nowPlayingTitle.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				startCacheSync();
				return;
			}
			// Position updates move the seek bar when it is present and always update the time
			// text.
			if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
					return;
				}
				int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Non-empty text while stopped is
				// blanked unless the title already shows the placeholder.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (nowPlayingTitle != null) && (!nowPlayingTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR changes anything here. Its message replaces the title.
			if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			// The loaded playlist comes from the manager's static slot. The service gets it
			// directly only when bound and holding no playlist or the same one. Repeat comes from
			// the saved REPEAT_MODE setting and shuffle from getPlaybackMode.
			if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is judged against the playlist held before this broadcast replaces
				// it, and it stays true only with a bound service. After adopting the playlist,
				// the loaded copy is saved straight back through savePlaylist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist playlistLoaded = Radio99430_PlaylistManager.getCurrentPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			// A playlist that is missing or too old is rebuilt from the resource arrays.
			if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like PLAYLIST_LOADED but not saved again, since expandPlaylist asked the
			// manager to save after expanding. The spinner stops even when the slot is empty.
			if ("com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist expanded = Radio99430_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only an ERROR broadcast whose status is ERROR_EXPANDING stops the spinner. Other
			// statuses leave it running.
			if (!"com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usaclassicrock.Radio99430.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
