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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
	 * The activity is its own click listener for the player buttons and the adapter's row-click
	 * and row-context-menu listener, so every user action on this screen lands in onClick,
	 * onItemClick, onCreateItemContextMenu or onContextItemSelected below.
	 */
	public class Radio99437
     	extends AndromoActivity
     	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//
	// Receivers:
	//

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every action is dropped unless the bound service is playing this activity's playlist, so
		 * broadcasts about a list started from another screen leave these controls untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				// The player type extra is read here, but its value is not kept.
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException when the STATE extra is missing, so the
				// sender must always include a valid state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's text as the title, switches to the pause
					// button, and stops any blinking. Setting the time label visible matters
					// because the blink may have stopped while the label was hidden. The position
					// is then reset to 0:00 for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// syncPlayerUi posts the progress loop, which then reposts itself once a
						// second while the service keeps playing.
						syncPlayerUi();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused makes the time label blink until a later Preparing, Playing or
						// Stopped state stops it.
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false); // before clearing title text
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not already the no-track text, so a
						// stop after a no-track message keeps that message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on each state change so their play indicators follow the
				// service; listView is set in onCreate before any receiver is registered.
				final RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				startCacheSync();
			} else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value moves the seek bar and is formatted for the time label;
				// without a seek bar only the label changes.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no-track string. A real text that arrives
				// while the service is stopped is blanked unless the title on screen is the
				// no-track string, so a stopped player does not show a stale track name.
				String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title as it was.
				final String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list, a missing saved list starts an expansion from resources, and an expansion error hides
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service with the old
				// list; a service holding no playlist at all also counts, which lets it take the
				// new list.
				final boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Repeat comes from the saved REPEAT_MODE setting, and shuffle from
				// getPlaylistMode, not from the loaded file.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The new list is read through the manager's static accessor, the same one that
				// savePlaylist and startPlaylistExpand fill before they start the manager.
				Playlist newList = Radio99437_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried onto the new list before
					// refreshPlaylistView runs, so the adapter and the auto-play checks there see
					// the correct current index and playback state.
					patchServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// When the service was playing the old list, it keeps the new one as its
					// playlist with the playlist player type.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					// update pause/resume buttons purely based on service state
					syncPlayerUi();
					// A paused service on this list restarts the blink, because onStop stopped it
					// and the label would otherwise stay steady.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was available, so the list is rebuilt by expanding the resource
				// arrays, which also shows the refresh spinner.
				startPlaylistExpand();
			} else if ("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, except that nothing is saved here, because the
				// expansion was started with SAVE_AFTER_EXPANDING, and no blink is restarted.
				final boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio99437_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					patchServicePlaylist(playlist);
					refreshPlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}
				// hide the refresh progress even if nothing was expanded
				hideRefreshAction();
			} else if ("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is converted with valueOf, so it has to be a PlaylistStatus
				// name. Only ERROR_EXPANDING changes the screen, by hiding the spinner that
				// startPlaylistExpand showed.
				final String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//
	// Nested classes:
	//

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Walks every item of the list and brings its cache record in line with the files and the
		 * player. A persistent entry whose file is missing, or for which caching is off, loses
		 * persistence. A DOWNLOADED entry becomes persistent if its file exists and reverts to
		 * NONE if it does not. Queued items start downloading when auto-download is on. Stale
		 * PLAYING or STREAMING marks become STOPPED, and the service's current item is marked
		 * PLAYING, STREAMING or PAUSED. The returned flag tells onPostExecute whether rows need
		 * redrawing.
		 */
		@Override
		protected final Object doInBackground(final Object[] param) {
			boolean changed = false;
			// The list and the audio service are read once, so a list replaced or a service
			// cleared on the main thread does not change this pass.
			final Playlist list = owner.playlist;
			final AudioService player = owner.audioService;
			// Without a list or a bound cache service the pass does nothing and reports no change.
			if (list != null && owner.cacheService != null) {
				// Both settings are read once per pass. With keep-cached off, every persistent or
				// downloaded entry fails the file check below.
				final boolean caching = PlaybackCacheHelper.isKeepCachedEnabled();
				final boolean downloading = PlaybackCacheHelper.isAutoDownloadEnabled();
				if (player != null) {
					final Playlist serviceList = player.getPlaylist();
					final boolean playingPlaylist = list.isSameAs(serviceList);
					// When the service plays another list, an empty placeholder stands in for the
					// current item; the status updates further down also require playingPlaylist,
					// so no item of this list gets marked as playing.
					final AudioItem currentItem = playingPlaylist
												? player.getCurrentItem()
												: AudioItem.empty();
					final int count = list.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked once per item, so startCacheSync or onStop can
						// end a long pass between items, not in the middle of one.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = list.getItem(i);
						if (item != null) {
							// The item's uri is the key for every cache lookup and update on this
							// item.
							final String key = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(key)) {
								final CacheItem cacheItem = owner.cacheService.getCacheItem(key);
								// A persistent entry stays persistent only when caching is on, the
								// record names a file, and that file exists at the cache service's
								// path for it.
								if (cacheItem.persistent) {
									boolean cacheValid = false;
									if (caching) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& owner.cacheService != null) {
											final String filePath = owner.cacheService
																.getFilePath(cacheItem.fileName);
											final File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												cacheValid = true;
											}
										}
									}
									if (!cacheValid) {
										owner.cacheService.setItemPersistent(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = false;
									if (caching) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& owner.cacheService != null) {
											final String filePath = owner.cacheService
																.getFilePath(cacheItem.fileName);
											final File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												cacheValid = true;
											}
										}
									}
									if (cacheValid) {
										owner.cacheService.setItemPersistent(key, true);
									} else {
										owner.cacheService.setItemStatus(key,
									   		CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the record fetched at the top of this
								// item, before the updates above.
								final CacheItem.CacheState itemState = cacheItem.state;
								// A queued item is downloaded only with auto-download on, only if
								// it is downloadable and only if it is not a live stream.
								if (downloading && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											owner.cacheService.download(item.uri);
										}
									}
								} else if (itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current item of this list is stale and becomes
									// STOPPED.
									if (!playingPlaylist || !isCurrentItem) {
										owner.cacheService.setItemStatus(key,
								   			CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs even when the item has no cache record. Example: the
							// service plays this list, its current item is row 2 and it is
							// streaming, so row 2 is set to STREAMING; if the service is paused
							// instead, row 2 becomes PAUSED, and a stopped service leaves the
							// record alone.
							if (playingPlaylist && isCurrentItem) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										owner.cacheService.setItemStatus(key,
								   			CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemStatus(key,
									   		CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (player.isPaused()) {
									owner.cacheService.setItemStatus(key,
								   		CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; there are no
					// downloads and no playing marks.
					final int count = list.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = list.getItem(i);
						if (item != null) {
							final String key = item.uri;
							// changedItem is set only when persistence is lost; the downloaded
							// branch sets changed directly.
							boolean changedItem = false;
							if (owner.cacheService.hasItem(key)) {
								final CacheItem cacheItem = owner.cacheService.getCacheItem(key);
								if (cacheItem.persistent) {
									boolean cacheValid = false;
									if (caching) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& owner.cacheService != null) {
											final String filePath = owner.cacheService
																.getFilePath(cacheItem.fileName);
											final File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												cacheValid = true;
											}
										}
									}
									if (!cacheValid) {
										owner.cacheService.setItemPersistent(key, false);
										changedItem = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = false;
									if (caching) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& owner.cacheService != null) {
											final String filePath = owner.cacheService
																.getFilePath(cacheItem.fileName);
											final File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												cacheValid = true;
											}
										}
									}
									if (cacheValid) {
										changed = true;
										owner.cacheService.setItemPersistent(key, true);
									} else {
										changed = true;
										owner.cacheService.setItemStatus(key,
									   		CacheItem.CacheState.NONE);
									}
								}
								if (changedItem) {
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				final AudioCacheService service = owner.cacheService;
			}
			// The flag is boxed because the raw AsyncTask passes Object to onPostExecute.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() { // called in place of onPostExecute
		}

		@Override
		protected final void onPostExecute(final Object param) {
			final Boolean cacheChanged = (Boolean)param;
			if (!isCancelled() && cacheChanged && owner.listView != null) {
				final RecyclerView.Adapter adapter = owner.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Set by startCacheSync before execute. The background pass reads the owner's playlist,
		 * audioService and cacheService fields through it.
		 */
		Radio99437 owner;
	}

	//
	// Fields:
	//

	private int toolbarColor;
	/**
	 * -1 means not yet set. onCreate fills it from AccentColors.getDefault, and it is later
	 * passed to AccentColors.getLabel for share text.
	 */
	int accentColor = -1;

	//
	// Meta-data fields:
	//
	private String statusText;

	/**
	 * Contents of the track info dialog. showTrackInfo or showTrackTags fill them, onPrepareDialog
	 * shows them, and they are saved and restored across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * The item whose info is being fetched. Context-menu group 6 sets it, onPrepareDialog starts
	 * the lookup for it, and a result or an error clears it. It is saved under GettingTrackInfo so
	 * a recreated activity resumes the lookup.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoLoader;
	/**
	 * The uri of the last stream whose metadata failed. isNewHtml returns false for it, so the
	 * next request for that stream shows the item's own info without fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe an expandable playlist. It selects the manager's
	 * load, expand and save path instead of building the list in place.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. The first track then
	 * plays once, as soon as both a list and the service are available, and the flag is cleared.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when a retained instance is handed over and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView listView;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * The refresh menu item. It is null before the menu exists or when the menu drops refresh.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was null; onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the menu keeps the refresh item. onCreate sets it true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open. It is saved so the dialog content survives
	 * recreation, and on restore it sets the saved playlist's max age to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog. It is saved only while the dialog shows and is applied
	 * after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * The inflated body of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its views.
	 */
	private View trackInfoView;

	/**
	 * Request code of a ringtone, notification or alarm action waiting on a permission, -1 when
	 * none. Together with pendingPermissionTrack it survives the trip to the system write-settings
	 * screen.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * This carries the playlist position taken from the context menu item id. -1 means none.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Read from preferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The list shown in the rows. It is replaced by manager results, and in onServiceConnected by
	 * the service's copy when both describe the same list.
	 */
	private Playlist playlist;
	private AudioCacheBinding cacheSession;
	/**
	 * The running cache reconciliation task, replaced by each startCacheSync and cancelled in
	 * onStop.
	 */
	private CacheSyncTask infoSyncTask;

	/**
	 * One Toast is reused by showToast, so quick successive mode changes replace the text instead
	 * of queueing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Set in onServiceConnected and kept across onStop, so a restart briefly sees the previous
	 * instance; onDestroy clears it.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts only, so the receivers below hear this app's services alone.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The bound cache service. It stays null until cacheConnection connects, and the context-menu
	 * cases fall back to start intents while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Holds bindService's return value, so onStop unbinds only a binding that actually started.
	 */
	private boolean cacheBound;

	private int textColor = 0xdfffffff;
	private int textColorAlt = 0xdfffffff;

	/**
	 * serviceBound is set on connection. bindRequested is set as soon as bindService is called, so
	 * onStart does not bind a second time while the first connection is pending, and onStop
	 * unbinds in either case.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Each flag decides whether its entry is added to the row context menu and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled by the blink runnable, so successive ticks alternate the time label between visible
	 * and invisible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Views are looked up lazily. onStop clears seekBar and trackTitleView so the next start finds
	 * them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick flips the time label's visibility. Every stop in this class is followed by making
	 * the label visible, because a stop can come while it is hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE
													               : View.INVISIBLE);
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

	private final Handler handler = new Handler();
	/**
	 * Reads the service position, moves the seek bar and time label, and reposts itself after 1000
	 * ms only while the service is playing, so the loop ends on its own when playback stops.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					// -1 means the service has no position, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// 1.0f * 1000.0f gives a 1000 ms delay, one update per second.
						final long delayMillis = (long)(1.0f * 1000.0f);
						seekBar.postDelayed(progressTask, delayMillis);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						final long delayMillis = (long)(1.0f * 1000.0f);
						// Without a seek bar the repost goes through the time label, so this
						// branch needs currentTimeView to have been found.
						currentTimeView.postDelayed(progressTask, delayMillis);
					}
				}
			}
		}
	};
	/**
	 * Rotation of the default display when onCreate ran.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It is used once, by
	 * refreshPlaylistView or onServiceConnected, and then reset.
	 */
	private int autoPlayTrack = -1;

	//
	// Public methods:
	//

	//---------
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99437_activity_title);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//---------
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    //---------
	private static boolean enabled = true;
    /**
     * One checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	//---------
	@Override
	protected void setContentView() {
		// The main layout holds a ViewStub that onCreate fills with the radio controls.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // handled stays true for actions finished here. Shuffle items set it false so super also
	    // sees them, and repeat items do the same when there is no list; the final return then
	    // defers to super.
	    boolean handled = true;
	    switch (item.getItemId()) {
			case R.id.stop:
				// Stopping goes through a start intent with the service's own stop action, not a
				// direct call.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), /*uri*/null,
											this, audioService.getClass()));
				}
				break;

			// This screen always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				break;

			// The share text is built from the best available source: the active service's
			// now-playing text plus the current item's uri when it is shareable, otherwise the
			// current item of the idle list through describeItem, otherwise a listening-to line
			// built from the accent color label.
			case R.id.share:
			{
				final Playlist p = playlist;
				String title = "";
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					// The no-track string is excluded so the text never says the user is listening
					// to no track.
					if (text != null && text.length() > 0
								&& !text.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + currentItem.uri;
					}
				} else if (p != null && p.getCurrentIndex() != -1) {
					AudioItem currentItem = p.getCurrentItem();
					title = describeItem(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							AccentColors.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
			}
	    		break;

			case R.id.refresh:
			{
				// The list scroll is saved before the expansion replaces the list, so
				// restoreListPosition can return to it.
				saveListPosition();
				startPlaylistExpand();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false lets super.onOptionsItemSelected also handle the shuffle items.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_single:
				// Repeat items need a list; without one they go to super.
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			//---------
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	//---------
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    // Share is pinned as an always-visible icon action when shareActionEnabled and removed
	    // otherwise. Refresh is kept only when needRefreshAction, and a spinner requested before
	    // the menu existed is shown now.
	    final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefreshAction) {
			// Keeping the item lets showRefreshAction and hideRefreshAction expand and collapse
			// its action view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//---------
	@Override
	public void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		// Back from the write-settings screen, the result code is ignored and canWriteSettings is
		// asked directly. If writing is now allowed, the stored request moves on to the storage
		// permission check; if not, it is forgotten.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionTrack != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//---------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the control stub is inflated before the buttons are looked up, the
		// list view and layout manager exist before any list refresh, and saved state is read
		// before the playlist decision, because an open info dialog changes the load's max age.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99437_activity_title);
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		listView = (RecyclerView)findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(listLayoutManager);
		// The accent color is resolved once; it stays set across later calls.
		if (accentColor == -1) {
			accentColor = AccentColors.getDefault(this);
		}
		boolean infoPending;
		if (savedInstanceState != null) {
			// infoPending is true when the dialog was open or a lookup was in progress, and either
			// case loads the saved list with max age 0.
			infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = infoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				infoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			infoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Auto-play applies only to a fresh launch; a recreation or a tap on the notification
		// keeps the current playback.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from its saved file with a max
		// age of 86,400,000 ms (24 hours), or 0 while restoring an info dialog, and the result
		// arrives through PlaylistManagerReceiver.
		if (!Radio99437_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99437_track_types,
					R.array.Radio99437_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !infoPending ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
			} else {
				// A non-expandable list is built directly from the four resource arrays, with the
				// saved shuffle mode, repeat OFF and the class name as id, and is shown right
				// away.
				final Playlist.PlaylistExpander spec = new Playlist.PlaylistExpander(this);
				spec.key = "Radio99437/radio_playlist_19";
				final Playlist.PlaylistExpander trackSpec = spec.fromResources(this, R.array.Radio99437_track_files,
						R.array.Radio99437_track_titles,
						R.array.Radio99437_track_descriptions,
						R.array.Radio99437_track_types);
				trackSpec.source = Playlist.PlaylistSource.AUTOMATIC;
				trackSpec.shuffleMode = getPlaylistMode();
				trackSpec.repeatMode = Playlist.RepeatMode.OFF;
				trackSpec.id = getClass().getName();
				playlist = trackSpec.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its result comes through the receiver. Only a fresh start
			// recomputes the flags, since saved state already restored them, and an expansion in
			// progress shows the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio99437_track_types, R.array.Radio99437_track_files);
			}
			if (Radio99437_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//---------
	@Override
	public void onStart() {
		// Binding uses BIND_AUTO_CREATE, so the service is created if needed, and the START action
		// carries the playlist player type. Receivers are registered here and removed in onStop,
		// so broadcasts only reach a started activity.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// Skipped while a bind is pending or already connected, so repeated starts never bind
		// twice.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", /*uri*/null,
											this, AudioService.class);
			bindIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                                  PLAYER_TYPE_PLAYLIST);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A bind that failed leaves cacheBound false, so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop cleared it, so a receiver is
		// never registered twice.
		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// On a first start audioService is still null and this does nothing; onServiceConnected
		// syncs later.
		syncPlayerUi();
	}

	//---------
	@Override
	public void onStop() {
		// An expandable list is saved unless the manager is already saving or expanding, so its
		// pending result is not overwritten. The rest undoes onStart: the cache sync is cancelled,
		// the blink is stopped, both services are unbound, the receivers are unregistered, cached
		// views are cleared and the spinner is hidden.
		super.onStop();

		if (playlistExpandable) {
			if (!Radio99437_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (infoSyncTask != null) {
    		infoSyncTask.cancel(true);
    		infoSyncTask = null;
    	}
		// The blink restarts from onServiceConnected after the next bind if still paused.
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Unbinding also covers a bind that was requested but had not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks the views up again; syncPlayerUi sets the title from the
		// service only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	//---------
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row and the list's playback state and current index in
		// the activity's preferences.
		saveListPosition();
		retainingConfig = false;
	}

	//---------
	@Override
	protected void onRestart() {
		// For expandable lists the manager's saved status decides: EXPANDED expands again, SAVED
		// reloads with the 24-hour max age, and any other status leaves the list alone.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio99437_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final android.os.Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here are the same ones onCreate reads, including LastBad7Html; renaming
		// one side breaks restoring.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		// Saved even when null, so a recreated activity keeps skipping a stream whose metadata
		// failed.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollViewRef = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewRef != null) {
					trackInfoScrollY = scrollViewRef.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//---------
	@Override
	public void onDestroy() {
		// Cancels a running info lookup so its callback cannot open a dialog on a destroyed
		// activity; the service binding itself already ended in onStop.
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	//---------
	@Override
	public void onClick(View v) {
		// Play hands the activity's list to the service and starts it at the list's current index.
		// Prev and next move the service when it plays this list, and otherwise only move the
		// list's current index and redraw the rows, without starting playback.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;

					Intent serviceIntent = new Intent(audioService.getPlayAction(),
												/*uri*/null, this,
												audioService.getClass());
					// getCurrentIndex can be -1 when the list has no current item; 0 is used only
					// when there is no list.
					final int trackIndex = playlist != null
											? playlist.getCurrentIndex()
											: 0;
					serviceIntent.putExtra(
								"com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
										PLAYER_TYPE_PLAYLIST);
					startService(serviceIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), /*uri*/null, this,
											audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), /*uri*/null, this,
											audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Without a list of its own playing, the previous track is only selected here,
				// ready for the next play.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), /*uri*/null,
												this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), /*uri*/null, this,
											audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle follows the saved mode from getPlaylistMode, not the list's field, so
				// it matches what a new list would use.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								    getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
				// list the mode counts as OFF, so the first tap gives ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null
											? playlist.repeatMode
											: Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
										getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	//-----------------
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position goes to playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the playlist position,
		// which onContextItemSelected decodes. An invalid position gives an empty menu. A row with
		// no item gets a generic header and no info entry, and the ringtone entry also needs
		// telephony.
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist position, and -1 goes to super. Each handled group returns
		// true even when its checks stop it from doing anything.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Setting a ringtone needs write-settings first; once that is granted,
				// checkStoragePermission asks for storage and then sets the sound. Groups 2 and 3
				// follow the same flow with their own request codes.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, id);
					} else {
						checkWriteSettingsPermission(
								PERMISSION_REQUEST_SET_RINGTONE, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(
								PERMISSION_REQUEST_SET_NOTIFICATION, id);
					} else {
						checkWriteSettingsPermission(
								PERMISSION_REQUEST_SET_NOTIFICATION, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(
								PERMISSION_REQUEST_SET_ALARM, id);
					} else {
						checkWriteSettingsPermission(
								PERMISSION_REQUEST_SET_ALARM, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// The summary comes from describeItem; an item with neither title nor uri
					// falls back to the accent label text.
					AudioItem shareItem;
					if (playlist != null) {
						shareItem = playlist.getItem(id);
						if (shareItem != null) {
							String summary = describeItem(shareItem);
							if (summary.length() == 0) {
								summary = getString(R.string.listening_to,
											        AccentColors.getLabel(this, accentColor));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				// Storing the item and showing the progress dialog is enough, because
				// onPrepareDialog starts the lookup for pendingInfoItem.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(id);
					if (infoItem != null) {
						pendingInfoItem = infoItem;
						showDialog(PROGRESS_DIALOG_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download, then autoplay: a PLAY intent for this track and list is wrapped in a
				// PendingIntent and passed with the download request, together with another
				// PendingIntent that reloads the saved playlist file.
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(id);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Fresh request codes make each PendingIntent distinct, since
						// PendingIntents with the same request code and equal intents would match
						// and replace one another.
						final int requestCode = IdGenerator.next();
						final Playlist list = playlist;
						final String title = playItem.title;
						Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
								PLAYER_TYPE_PLAYLIST);
						if (list != null) {
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
								Radio99437_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
						}
						Intent loadIntent = Radio99437_PlaylistManager.newLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download goes out as a DOWNLOAD start intent with the AUTOPLAY
							// extras.
							if (cacheService != null) {
								cacheService.downloadFile(playItem.uri, false, true, autoplayIntent);
							} else {
								Intent serviceIntent = new Intent(
									"com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								serviceIntent.putExtra(
									"com.ixlevan.usaclassicrock.extra.FROM_URI",
									playItem.uri);
								serviceIntent.putExtra(
									"com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
								serviceIntent.putExtra(
									"com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(serviceIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Only downloads the item, for downloadable items that are not live streams.
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(id);
					if (downloadItem != null && downloadItem.isDownloadable()) {
						if (!downloadItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent serviceIntent = new Intent(
									"com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								serviceIntent.putExtra(
									"com.ixlevan.usaclassicrock.extra.FROM_URI",
									downloadItem.uri);
								serviceIntent.putExtra(
									"com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
								startService(serviceIntent);
							} else {
								cacheService.download(downloadItem.uri);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service. Otherwise the item is ignored.
				if (playlist != null && cacheService != null) {
					AudioItem queueItem = playlist.getItem(id);
					if (queueItem != null) {
						cacheService.cancelDownload(queueItem.uri);
					}
				}
				break;
			case 14:
			// Both groups play the track at the given position.
			case 15:
				playTrack(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause acts only when the service plays this list and the chosen row is its
				// current track; group 17 does the same with stop.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(id);
					if (isPlaying) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
													/*uri*/null, this,
													audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(id);
					if (isPlaying) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
													/*uri*/null, this,
													audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				// Stops playback if this row is the one playing, and in every case with a bound
				// cache service records a size of 0 for the row's uri, then redraws the rows.
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(id);
					boolean changed = false;
					if (isPlaying) {
						changed = true;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(id), 0);
						}
					} else if (cacheService != null) {
						changed = true;
						cacheService.setItemSize(playlist.getUri(id), 0);
					}
					if (changed) {
						final RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the downloaded copy, directly through the bound cache service or else
				// with a DELETE start intent.
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(id);
					if (cacheItem != null) {
						if (cacheService == null) {
							Intent serviceIntent = new Intent(
								"com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
							serviceIntent.putExtra(
								"com.ixlevan.usaclassicrock.extra.FROM_URI",
								cacheItem.uri);
							startService(serviceIntent);
						} else {
							cacheService.deleteDownloadedFile(cacheItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
	   	return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
                                    final String[] permissions,
                                    final int[] grantResults) {
		// Only the first grant result is checked, because each request asks for the single storage
		// permission. The pending request is cleared afterwards in every case, including the
		// default.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			//---------
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	//---------
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int newTextColor) {
		// A toolbar color of -1 means none, and the control strip keeps its background; the text
		// color is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			android.widget.LinearLayout musicControlsLayout
				= (android.widget.LinearLayout)findViewById(
												R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(newTextColor);
	}

	//---------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids 2 and 3 are built here. Other ids, including 4 from showTrackInfoError, come
		// from super.
		Dialog dialog;
		switch(id) {
			//
			// track info dialog:
			//
			case PROGRESS_DIALOG_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
										DialogInterface dialogInterface) {
							// Cancelling stops the lookup, and removeDialog makes the next
							// showDialog rebuild the dialog and run onPrepareDialog again. Without
							// a loader nothing is cleared.
							if (infoLoader != null) {
								infoLoader.cancel(true);
								infoLoader = null;
								pendingInfoItem = null;
								removeDialog(PROGRESS_DIALOG_TRACK_INFO);
							}
						}
					});
			}
				break;
			case DIALOG_TRACK_INFO:
				android.view.LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								   new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													int which) {
								// OK and cancel both mark the dialog closed, so a recreated
								// activity does not restore it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The title falls back to a placeholder. Artist, album, year, stream details and
				// description each show their heading, divider and text only when non-empty, and
				// are hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView;
					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackTitle == null || trackTitle.length() == 0) {
							titleTextView.setText(getString(R.string.track_has_no_title));
						} else {
							titleTextView.setText(trackTitle);
						}
					}
					View headingView;
					View lineView;
					TextView textView;
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist == null || trackArtist.length() == 0) {
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					} else {
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum == null || trackAlbum.length() == 0) {
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					} else {
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear == null || trackYear.length() == 0) {
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					} else {
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast == null || trackShoutcast.length() == 0) {
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					} else {
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription == null || trackDescription.length() == 0) {
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					} else {
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout, when the description's
							// height is known. The saved scroll is applied only when there is a
							// description.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
 	    	                		public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case PROGRESS_DIALOG_TRACK_INFO:
				// A live stream not marked as bad is fetched with StreamMetadataTask and its page
				// is parsed by TrackInfo2. A stream marked bad shows the item's own info at once.
				// A file inside the assets uses AssetInfoTask and any other uri uses
				// RemoteInfoTask. Without a pending item the dialog is removed on the next handler
				// pass.
				if (pendingInfoItem != null) {
					final AudioItem audioItem = pendingInfoItem;
					final android.os.Handler handler = this.handler;
					// check URI to see if it's a stream
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingInfoItem = audioItem;
							TrackInfoTaskCallback callback =
								new TrackInfoTaskCallback() {
								@Override
								public void onComplete(String artist, String album, String year, final String html) {
									// A non-empty page that does not parse marks the uri as bad
									// and shows the error dialog; an empty page shows the item's
									// own info.
									if (html != null && html.length() > 0) {
										final TrackInfo2 info
											= TrackInfo2.parse(html);
										if (info != null) {
											showTrackInfo(audioItem, info);
										} else {
											lastBadHtml = audioItem.uri;
											showTrackInfoError();
										}
									} else {
										showTrackInfo(audioItem,
														TrackInfo2.empty());
									}
								}

								@Override
								public void onError(final String html) {
									// No answer (the task gives the uri back) shows the item alone.
									// Anything else marks the uri as bad and shows the failure.
									if (html != null && html.equals(audioItem.uri)) {
										showTrackInfo(audioItem, TrackInfo2.empty());
									} else {
										lastBadHtml = audioItem.uri;
										showTrackInfoError();
									}
								}
							};
							final StreamMetadataTask task
								= new StreamMetadataTask(callback);
							infoLoader = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						// not a stream, handle like a regular local file...
						pendingInfoItem = audioItem;
						TrackInfoTaskCallback callback =
								new TrackInfoTaskCallback() {
							@Override
							public void onComplete(String artist, String album, String year, String html) {
								showTrackTags(audioItem, artist, album, year);
							}

							@Override
							public void onError(String html) {
								showTrackInfoError();
							}
						};
						boolean assetsFile = audioItem.isAsset();
						if (assetsFile) {
							final AssetInfoTask task
								= new AssetInfoTask(callback);
							infoLoader = task;
							try {
								String filename = audioItem.uri;
								// Asset paths are prefixed with the list's folder when it has one:
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									filename = audioItem.uri;
								} else {
									filename = folder + "/" + audioItem.uri;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								infoLoader = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
 	    	                			public void run() {
											TrackInfo2 info
												= TrackInfo2.empty();
											showTrackInfo(audioItem, info);
										}
									});
								}
							}
						} else {
							final RemoteInfoTask task
								= new RemoteInfoTask(callback);
							infoLoader = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed after this callback returns.
					final android.os.Handler handler = this.handler;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
 	    	                public void run() {
								removeDialog(PROGRESS_DIALOG_TRACK_INFO);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	//-----------------------------------------------------------------------
	//
	// Private methods:
	//

	private void showRefreshAction() {
		// With the item present its action view expands at once and the pending flag is cleared;
		// without it the request is remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		// Clearing the flag also drops a request still waiting for the menu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	//---------
	private SharedPreferences getPrefs() {
		// This preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
		// activity's own preferences, which hold the list scroll and track state.
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity",
												Context.MODE_PRIVATE);
	}

	//---------
	private Playlist.ShuffleMode
	getPlaylistMode() {
		// The saved preference wins, then the list's own mode, then the service's, then
		// SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode.
		Playlist.ShuffleMode mode = null;
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	//---------
	private void applyThemeColors(int newTextColor) {
		// With -1 the text color comes from the toolbar theme, and if the theme attribute is
		// missing the previous textColor stays. The color then tints the play, pause and stop
		// icons with SRC_IN and colors the title and time text.
		if (newTextColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this,
												R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newTextColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = newTextColor;
			}
		} else {
			textColor = newTextColor;
		}
		// textColorAlt defaults to the main color and becomes the theme's secondary color when a
		// toolbar theme exists.
		textColorAlt = textColor;
		final int toolbarTheme = ThemeUtils.resolveAttr(this,
											R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			textColorAlt = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView playIcon;
		ImageView pauseIcon;
		TextView titleView;
		TextView timeView;
		ImageView stopIcon;
		playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(
				textColor, PorterDuff.Mode.SRC_IN);
		}
		pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(
				textColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(
										textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//---------
	private void syncPlayerUi() {
		// Acts only when the service plays this list. An active service gives the title (only
		// while trackTitleView is null), the time and, while playing, a progress loop started one
		// second later; an inactive one shows 0:00.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				// The title comes from the service only while the cached title view is unset, for
				// example after onStop or playTrack cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					final long delayMillis = (long)(1.0f * 1000.0f);
					currentTimeView.postDelayed(progressTask, delayMillis);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	//---------
	private void setCurrentTimeText(final String text) {
		// The label is found once and reused; a layout without it makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	//---------
	private void setTrackTitle(final String text) {
		// statusText is kept even when there is no view, so onSaveInstanceState can store it and
		// the receivers can compare against it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//---------
	private boolean isPlayingCurrentPlaylist() {
		// Reads the service field once so the null check and the use see the same instance.
		final AudioService service = audioService;
		return service != null
				&& playlist != null
				&& playlist.isSameAs(service.getPlaylist());
	}

	//---------
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; older versions are treated as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	//---------
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//---------
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while playing this list, and play shows in every other case,
		// including while another list plays.
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		View playButton;
		View pauseButton;

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		playButton = this.playButton;
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		pauseButton = this.pauseButton;
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//---------
	// Hands the freshly loaded list to the service, keeping the service's
	// current track and player state when it plays an equal list.
	private void patchServicePlaylist(final Playlist newList) {
		if (audioService != null && newList != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebugEnabled();
				// matches compares the service list with the activity's previous list. If the
				// service plays neither that list nor one the same as the new one, the method
				// returns and the service keeps its own list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					// If the service's index no longer points at its current item, the item is
					// looked up in the new list, first as an item and then by uri. Example: the
					// service plays X, and X sits at row 6 of the new list, so the new list's
					// current index becomes 6.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(trackIndex),
							audioService.getCurrentItem())) {
						final AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newList.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newList.indexOf(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, which saveListPosition
				// later stores.
				newList.playbackState = audioService.getState();
			}
			// Reached also when the service had no list, so a fresh service gets the new list.
			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync() {
		// Cancelling with true also interrupts the old pass, which stops at its next item check.
		if (infoSyncTask != null) {
			infoSyncTask.cancel(true);
		}
		infoSyncTask = new CacheSyncTask();
		infoSyncTask.owner = this;
		infoSyncTask.execute();
	}

	//---------
	private void savePlaylist() {
		// The list itself goes through the manager's static setter; the intent carries only the
		// file name.
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.action.SAVE", null,
											this, Radio99437_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
								PLAYLIST_FILENAME);
		Radio99437_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	//---------
	private void loadPlaylist(long expirationMillis) {
		// The max age extra lets the manager reject a saved file that is too old; onCreate passes
		// 0 while restoring an info dialog.
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.action.LOAD", null,
								   this, Radio99437_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
							   PLAYLIST_FILENAME);
		serviceIntent.putExtra(
				"com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expirationMillis);
		startService(serviceIntent);
	}

	//---------
	private void setShuffleMode(Playlist.ShuffleMode mode, String wantToastReason) {
		// Both the activity's list and the service's list take the mode, and the mode is saved for
		// getPlaylistMode. A null or empty reason, as the menu passes, shows no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServiceList;
		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		} else {
			audioServiceList = null;
		}
		if (audioServiceList != null) {
			audioServiceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs(); // to save mode
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a list built right after this already reads the
				// new mode.
				prefsEditor.commit();
			}
		}
		if (wantToastReason != null && wantToastReason.length() > 0) {
			showToast(wantToastReason);
		}
	}

	//---------
	private void setRepeatMode(Playlist.RepeatMode mode, String wantToastReason) {
		// Repeat goes through the service's setter but straight into the activity list's field,
		// and is saved as REPEAT_MODE for the manager's receivers to reapply.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs(); // to save mode
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (wantToastReason != null && wantToastReason.length() > 0) {
			showToast(wantToastReason);
		}
	}

	//---------
	private void showConfirmDialog(final String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which tells them apart by the button code; dismissing
		// the dialog reports to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	//---------
	private void checkWriteSettingsPermission(final int requestCode, final int position) {
		// The request and track are stored before the dialog so onActivityResult can continue
		// after the settings screen returns with code 50. Declining or cancelling clears them.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog,
										  final int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent
								= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data uri names this package, so the system screen opens on this
							// app's write-settings toggle.
							intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
							startActivityForResult(
									intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	//---------
	private void checkStoragePermission(final int requestCode, final int position) {
		// If storage is not granted, a rationale dialog or a direct request follows, and the
		// answer arrives in onRequestPermissionsResult. If it is already granted, the sound is set
		// right away and the pending request is cleared.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
													   final int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field, which still holds requestCode unless the
										// user declined or cancelled in the meantime.
										ActivityCompat.requestPermissions(
												Radio99437.this,
												new String[]{
														android.Manifest
																.permission
																.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the request code to its RingtoneManager type; any other code sets nothing.
			int ringtoneType;
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromItem(position, ringtoneType);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromItem(position, ringtoneType);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromItem(position, ringtoneType);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	//---------
	private void playTrack(int position) {
		// The list's current index moves even when there is no service. The item comes from the
		// adapter, so the adapter must already hold this list, and a position with no item plays
		// nothing.
		Intent serviceIntent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		// The cast needs the adapter that refreshPlaylistView installs.
		final PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PLAYLIST;
				audioService.setAutoStart(false);
				serviceIntent = new Intent(audioService.getPlayAction(), /*uri*/null,
											this, audioService.getClass());
				serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
										position);
				startService(serviceIntent);
				// Clearing the view makes syncPlayerUi take the title from the service.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// syncs the controls once connected.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection,
								Context.BIND_AUTO_CREATE);
				} else {
				    syncPlayerUi();
				}
			}
		}
	}

	//---------
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Lookup state is cleared at once, and the dialog text is built on the main thread through
		// the handler.
		infoLoader = null;
		pendingInfoItem = null;
		final android.os.Handler handler = this.handler;
		if (handler != null) {
			final TrackInfo2 result = info;
			handler.post(new Runnable() {
				@Override
 	                public void run() {
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);
					final String lineSpacer
						= System.getProperty("line.separator");
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as having no stream details.
					if (result != null && result != TrackInfo2.empty()) {
						// A song title is added after a blank line: item title, two line
						// separators, then the song.
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSpacer
										+ lineSpacer + result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate.
						trackShoutcast = getString(result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
										+ lineSpacer
										+ getString(R.string.metadata_current_listeners,
											result.currentListeners, result.uniqueListeners)
										+ lineSpacer
										+ getString(R.string.metadata_peak_listeners,
											result.peakListeners)
										+ lineSpacer
										+ getString(R.string.metadata_max_listeners,
											result.maxListeners)
										+ lineSpacer
										+ getString(R.string.metadata_bitrate,
											result.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0; // reset scroll pos
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// A file's tags: the item's title and description with the file's artist, album and year.
	private void showTrackTags(final AudioItem item, final String artist, final String album,
							   final String year) {
		// Lookup state is cleared on the calling thread, and the dialog change is posted to the
		// main thread.
		infoLoader = null;
		pendingInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG_TRACK_INFO);
				trackTitle = item.title;
				trackArtist = artist;
				trackAlbum = album;
				trackYear = year;
				trackShoutcast = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	// The lookup failed: the progress dialog gives way to the failure message, dialog 4.
	private void showTrackInfoError() {
		infoLoader = null;
		pendingInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG_TRACK_INFO);
				showDialog(4);
			}
		});
	}

	private void setRingtoneFromItem(final int index, final int ringtoneType) {
		AudioItem audioItem;
		// Checked in order: external storage mounted, a list, a valid index, not a live stream,
		// and telephony when the type is a ringtone. Each failure shows its own toast, and success
		// starts SetRingtoneService with the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);
						serviceIntent.putExtra
								("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra
								("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra
								("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	//---------
	private void startPlaylistExpand() {
		// The application context is used for the intent, so the request does not hold on to this
		// activity.
		Intent serviceIntent = new Intent(
									"com.ixlevan.usaclassicrock.Radio99437.PlaylistManager.action.EXPAND", /*uri*/null,
									getApplicationContext(), Radio99437_PlaylistManager.class);
		// The spec carries only the key, modes and id. The manager receives it through the static
		// setter and fills it from the resource array ids sent as extras.
		final Playlist.PlaylistExpander spec = new Playlist.PlaylistExpander(this);

		spec.key = "Radio99437/radio_playlist_19";
		spec.source = Playlist.PlaylistSource.AUTOMATIC;
		spec.shuffleMode = getPlaylistMode();
		spec.repeatMode = Playlist.RepeatMode.OFF;
		spec.id = getClass().getName();
		final Playlist playlist = spec.build();
		Radio99437_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio99437_track_files);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio99437_track_titles);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio99437_track_descriptions);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio99437_track_types);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Saving after expansion is why the PLAYLIST_EXPANDED receiver does not save. The spinner
		// shown below stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		showRefreshAction();
	}

	//---------
	private String getRingtoneTypeName(final int ringtoneType) {
		// Only the three RingtoneManager types used by this class are accepted; any other throws
		// IllegalArgumentException.
		int stringResID;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResID = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResID = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
															+ ringtoneType);
		}
		return getString(stringResID);
	}

	//---------
	private String describeItem(final AudioItem item) {
		// Example: title T, no album, artist A, year 1970 gives "T (A, 1970)". The details go in
		// album, artist, year order. A shareable uri is added after a space. An item without a
		// title falls back to its uri, and the result is wrapped in the listening-to string, or
		// left empty if nothing is known.
		String text;

		text = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			final boolean hasAlbum
				= album != null && album.length() > 0;
			final boolean hasArtist
				= artist != null && artist.length() > 0;
			final boolean hasYear
				= year != null && year.length() > 0;
			// Parentheses appear only when at least one detail exists; otherwise the title stands
			// alone.
			if (hasAlbum || hasArtist || hasYear) {
				text = title + " (";
				if (hasAlbum) {
					text = text + album;
					if (hasArtist) {
						text = text + ", " + artist;
					}
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasArtist) {
					text = text + artist;
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasYear) {
					text = text + year;
				}
				text = text + ")";
			} else {
				text = title;
			}
			final boolean showUri = item.isShareable();
			if (showUri) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.uri;
			}
		} else if (item != null
				&& item.uri != null && item.uri.length() > 0) {
			// With no title, the uri alone is described.
			text = item.uri;
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	//---------
	private boolean isNewHtml(final String url) {
		// A null url counts as not new, so a stream with no uri shows its own info without a
		// fetch.
		return (url != null && !url.equals(lastBadHtml));
	}

	//---------
	private static String getAnalyticsEvent() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//---------
	private boolean hasTelephony() {
		// A missing telephony manager counts as telephony present; only a phone type of NONE
		// reports false.
		final TelephonyManager telephonyManager
			= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//---------
	private void refreshPlaylistView() {
		// The adapter is created on first use and handed the new list afterwards, the saved scroll
		// is restored, and then an auto-play may start.
		if (listView == null) {
		    return;
		}
		final RecyclerView.Adapter adapter = listView.getAdapter();
		// The activity serves as the adapter's context and as both listeners.
		if (adapter == null) {
			listView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio99437));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)listView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// The scroll comes from the activity's preferences, written by saveListPosition.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			boolean expandedPlaying;
			// A requested track or the first track plays only if the service is stopped, or paused
			// on a different list, so a paused session of this same list is left alone.
			if (autoPlayTrack >= 0) {
				expandedPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !expandedPlaying)) { // if paused, only if list != playing expanded
					playTrack(autoPlayTrack); // will update player controls
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				expandedPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !expandedPlaying)) { // if paused, only if list != playing expanded
					playTrack(0); // will update player controls
				}
			} else {
				// With neither auto-play pending there is nothing to do. Without a service both
				// flags stay, for onServiceConnected.
				return;
			}
			// Auto-play happens at most once per launch.
			autoPlayFirst = false;
		}
	}

	//---------
	private void restoreListPosition() {
		// Starts at 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	//---------
	private void saveListPosition() {
		if (listLayoutManager != null) {
			// -1, when no row is fully visible, is stored as 0.
			int listIndex
				= listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					// Playback state and current index are stored only when a list exists.
					if (playlist != null) {
						prefsEditor.putString("playerState",
											  playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
											playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	//---------
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// Created with empty text once; later calls only change the text and show it again.
			if (toast == null) {
				toast = Toast.makeText(this, "",
										Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	//---------
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The service instance is taken from the binder's serviceRef. A list equal to the
		// service's and non-empty switches this activity to the service's copy. An empty or
		// missing service list is given this activity's list. Then any pending auto-play runs
		// under the same stopped-or-paused-on-another-list rule as refreshPlaylistView.
		@Override
		public final void onServiceConnected(ComponentName className,
												   IBinder binder) {
			// The cast needs the service's binder to be a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()
				   	&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			// Without a list yet, playlist setup and auto-play wait for refreshPlaylistView.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A playing list of a different identity is left as it is; this activity's list is
				// not pushed over it.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// continue with the service's copy of the list
						playlist = serviceList;
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setAutoStart(false);
				}
				// Both auto-play flags are cleared here, whether or not a track started.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(serviceList))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(serviceList))) {
						playTrack(0); // will update player controls
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The shared cache file is selected before this activity's own file is merged into it, and the
	 * sync then runs against the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
												   IBinder binder) {
			AudioCacheService cacheService;

			// The same ServiceBinder cast as the player connection.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Radio99437.this.cacheService = cacheService;
			cacheBound = true;
			// These file names must stay fixed to find earlier cache data.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio99437_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	//
	// Private constants:
	//

	private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

	/**
	 * Dialog ids: 2 is the track info dialog, 3 the progress dialog, and 4 is shown by
	 * showTrackInfoError.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * These codes are used both for permission requests and as the pending request kept across the
	 * settings screen.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Player type sent with play intents and set on the service.
	 */
	private static final int PLAYER_TYPE_PLAYLIST = 3;

	/**
	 * 86,400,000 ms is 24 hours, the max age used by onCreate and onRestart.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * Saved playlist file name, passed to every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio99437_playlist.json";

}
