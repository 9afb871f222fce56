/*
 * Shows one radio playlist, drives a bound playback service and a bound cache service, and mirrors
 * their state in the playback controls and list rows. onCreate builds the playlist from resources
 * or asks the playlist manager service to load or expand it. onStart binds both services and
 * registers three local receivers, and onStop undoes each of these steps. PlaylistManagerReceiver
 * installs each loaded or expanded playlist, hands it to the playback service when that service
 * has no list or the same one, and redraws the rows. AudioServiceReceiver updates the title, time
 * and buttons, then starts a background PlaylistSyncTask that brings cache entries into line with
 * playback. Row context menus are routed by group ID to playing, sound setting with its permission
 * steps, sharing, the track info dialogs and cache actions.
 */
package com.ixlevan.usaclassicrock;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as click listener for its own control buttons and as both item-click and context-menu
 * listener for the rows; refreshPlaylistView passes this activity to the adapter for all three
 * roles.
 */
public class Radio99436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean controlsEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it once with the accent default, which later
	 * supplies the fallback label for share messages.
	 */
	int defaultColor = -1;

	// Parent activity checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Obtained in onCreate and used by onStart and onStop, so the receivers below get only
	 * broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Audio services and receivers
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in both methods keep a receiver from being registered or
	 * unregistered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * The most recent cache sync; startCacheSync cancels it before starting a new one, and onStop
	 * cancels it and drops the reference.
	 */
	private PlaylistSyncTask syncTask;

	// Track info
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity knows a lookup was under way; every path that ends a lookup sets it back to null.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * URI of the last live stream whose metadata lookup failed; isNewHtml compares against it so
	 * the same stream is not queried again. It is written from task listener callbacks, hence
	 * volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * and restored with the instance state, and the Stopped and now-playing branches compare it
	 * with the no_track string.
	 */
	private String statusText;
	private int toolbarColor;

	// Permissions
	private int pendingPermissionType = -1;
	/**
	 * Hold the sound type (1 ringtone, 2 notification, 3 alarm, as mapped in
	 * setSoundAfterPermission) and the row across the trip to the settings screen or the
	 * permission dialog; -1 in either means nothing is pending.
	 */
	private int pendingPermissionTrack = -1;

	// Playlist and UI components
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already showing instead
	 * of queueing another.
	 */
	private Toast toast = null;

	// Playback state
	private boolean autoPlayPending;
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records a refresh-spinner request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved in the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Replaced in each onStart by the value stored in the podcast preferences.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	// Cache state
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheBinding pendingCacheTask;

	// UI controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Theme and preferences
	private int themeColor = 0xDFFFFFFF;
	private int themeTextColor = 0xDFFFFFFF;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
	 * onServiceConnected or refreshPlaylistView, whichever finds both the service and the playlist
	 * first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
	 * before bindService; onStop unbinds when either is set, because a requested binding must be
	 * released even if it never connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * With the values set here, the row menu offers no ringtone, notification or alarm entries,
	 * but does offer sharing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	/**
	 * Phase of the blink; each blinker tick shows the time if it is set, hides it otherwise, then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread; task callbacks post their
	 * dialog work through it so that work runs there.
	 */
	private final Handler handler = new Handler();

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Handler methods
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// With no seek bar the loop is scheduled on the time view instead.
					hasTimeDisplay();
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics; the same string titles the toolbar in onCreate.
        return getString(R.string.Radio99436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Radio99436_activity_title);

		// Set up the player controls
		ViewStub universalStub = (ViewStub)findViewById(R.id.music_controls);
		if (universalStub != null) {
			universalStub.setLayoutResource(R.layout.radio_controls);
			universalStub.setInflatedId(View.NO_ID);
			View inflatedView = universalStub.inflate();
			if (inflatedView == null) {
				universalStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not yet known and gets this activity as listener, so
		// taps arrive in onClick.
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

		// Set up the playlist view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The rows never change the list's own size, so the layout need not be redone when the
		// adapter changes.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AccentColors.getDefault(this);
		}

		// Read savedInstanceState
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; every key here must match the key used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null saved item means a track info lookup was under way when the activity was
			// destroyed.
			gettingTrackInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts back the last title shown so the control bar does not go blank after a
			// rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read starting intent
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example a launch from the home screen gives true, a rotation (saved state present)
		// or a launch from the notification gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Load or build the playlist
		if (!Radio99436_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99436_track_types, R.array.Radio99436_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				boolean ignoreCached = showingTrackInfo || gettingTrackInfo;
				loadPlaylistIfStale(ignoreCached ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The key and the id set on the expander here match those in expandPlaylist, so
				// both paths describe the playlist the same way.
				expander.key = "Radio99436/radio_playlist_18";
				expander = expander.fromResources(this, R.array.Radio99436_track_files, R.array.Radio99436_track_titles,
						R.array.Radio99436_track_descriptions, R.array.Radio99436_track_types);

				// The stored shuffle mode wins over the defaults; repeat starts OFF here.
				Playlist.ShuffleMode smode = getPlaylistShuffleMode();

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = smode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				// Creates or updates the adapter and may start the auto-play track if the service
				// is already bound.
				refreshPlaylistView();
			}
		} else {
			// The manager is still working on an earlier request, so no new one is sent; on a
			// fresh start the refresh flags are still worked out, and a spinner is shown if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio99436_track_types, R.array.Radio99436_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio99436_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Store current screen orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * From API 23 on, writing system settings needs a grant the user makes in a settings screen;
	 * below that the install-time permission suffices, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read preferences
		playbackType = PodcastPreferences.getPlayerType(this);

		// Connect to the playback service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Holds bindService's result, so a failed bind is retried on the next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// All five playback actions share one receiver, which tells them apart by action name.
			final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Receives the outcome broadcasts of the ringtone service.
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// The playlist manager reports load, save and expansion results and errors on these
			// actions.
			final IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService is cleared only in onDestroy, so after a restart this refreshes the
		// controls from the earlier reference before the new binding connects; on a first start it
		// returns at once.
		updateNowPlayingUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Writes the scroll position, playback state and current index to this activity's
		// preferences.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop, unless the manager is already saving or
		// expanding, so two writers do not overlap.
		if (playlistExpandable && !Radio99436_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding here releases a binding that was only requested, too; audioService itself is
		// kept until onDestroy.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Stops blinking and leaves the time visible.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forces setTrackTitle and the Stopped handler to look the views up again once the
		// activity is back.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears its pending flag.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A lookup in flight is cancelled so its callback does not try to show dialogs on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the ad is refreshed and the manager's last status
		// decides the next step: an expanded list is expanded again, a saved one is reloaded if
		// older than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio99436_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen; if the grant was made and a sound request
		// is pending, it resumes, otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundAfterPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed as request codes by
		// setSoundAfterPermission; a grant sets the matching sound for the pending row, and the
		// pending pair is cleared afterwards whatever the result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the content ad again into the same layout used in onCreate.
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The scroll offset of the info dialog is captured only while that dialog is showing;
		// otherwise the value restored earlier is saved again.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the bar with its icon when enabled, otherwise removed from the menu.
		if (shareEnabled) {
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

		// The refresh item is kept only when the playlist can be refreshed; if a spinner was asked
		// for before the menu existed, it starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Saves the list position first, then asks the manager to rebuild the playlist from
			// resources.
			case R.id.refresh: {
				handled = true;

				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The message is built from the service's now-playing text when the service is active,
			// or from the list's current item otherwise. For example, text "Song" with a shareable
			// item gives the listening_to string for "Song" followed by a space and the item's
			// URI.
			case R.id.share:
				handled = true;

				String message = "";

				if (audioService != null && audioService.isActive()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!titleText.equals(noTrack)) {
							message = getString(R.string.listening_to, titleText);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						final String itemUri = currentItem.uri;
						if (message.length() > 0) {
							message += " ";
						}
						message += itemUri;
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem nowPlayingItem = playlist.getCurrentItem();
						message = buildNowPlayingText(nowPlayingItem);
					}
				}

				// With nothing to say, the message names the accent label instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AccentColors.getLabel(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;

			case R.id.goto_current_track:
				handled = true;

				// Shows the no-current-track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Each repeat entry counts as handled only when a playlist exists; otherwise the item
			// goes on to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			// Both shuffle entries set the mode but leave handled false, so the item is also
			// passed to the base class.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, null);
				break;
			}
			case R.id.stop: {
				handled = true;

				if (audioService != null) {
					// Stopping goes through the service's own stop action, started as a service
					// command.
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// AudioServiceReceiver

	/**
	 * Informs the activity when the player's state, position or now playing text changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this activity's controls only
			// follow its own list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

				// The broadcast must carry a valid state name; valueOf throws for a missing or
				// unknown one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing shows the pause button, refreshes title and time, and stops
					// blinking.
					case Playing: {
						hasSeekBar();
						hasTimeDisplay();
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blink.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Preparing puts the service's text in the title and resets time and progress
					// to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Stopped resets progress and time and clears the title, unless the title
					// already shows the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack)) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				// Every state change redraws the rows so their playing or paused marks follow.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				startCacheSync();
			} else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// Without a seek bar only the time text follows the position.
					hasTimeDisplay();
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

				String titleText;
				// Empty text becomes the no-track string; a non-empty text is blanked while the
				// service is stopped, unless the status already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
					titleText = nowPlayingText;
				} else {
					titleText = nowPlayingText;

					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack)) {
							titleText = "";
						}
					}
				}

				setTrackTitle(titleText);
			} else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				// A playback error message takes the title's place.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// SetRingtoneReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// PlaylistManagerReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service takes the new list only
				// if it has none or its list is the same as the one being replaced.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The stored repeat and shuffle modes override whatever the loaded file held; an
				// unknown stored name makes valueOf throw.
				Playlist.RepeatMode rMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode sMode = getPlaylistShuffleMode();

				Playlist loadedList = Radio99436_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the current playlist in place and skips every later step.
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					setPlaylistSync(playlist);
					refreshPlaylistView();
				} else {
					return;
				}

				// The loaded list is written back at once, with the modes just applied.
				savePlaylist();

				if (playing) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				hasSeekBar();
				hasTimeDisplay();
				updateNowPlayingUi();

				// If the service is paused on this list, blinking resumes now that the list is
				// known.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				isCacheEnabled();
			} else if ("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the playlist is expanded from resources instead.
				expandPlaylist();
			} else if ("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, but the expansion already saved the file, so no save follows;
				// the spinner stops even when no playlist came back.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode rMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode sMode = getPlaylistShuffleMode();

				Playlist expandedList = Radio99436_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					setPlaylistSync(playlist);
					refreshPlaylistView();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				stopRefreshProgress();
			} else if ("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here: it stops the refresh spinner.
				String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// AudioCacheServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	// Public methods

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row's no-position value, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item's ID is the row position and its group ID picks the action, so
		// onContextItemSelected can recover both; group 6 is track info, 1 to 3 the sounds and 4
		// share.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs telephony hardware.
				if (ringtoneAllowed && hasPhoneHardware()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position comes back as the item ID; -1 goes straight to the base class.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 14 and 15 both start playback of the chosen row.
				case 14: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 1:
					// Each sound group first checks the write-settings grant: with it the sound is
					// set, without it the user is sent to grant it and the request is kept
					// pending.
					if (ringtoneAllowed) {
						// Verify write settings permission
						if (canWriteSettings()) {
							setSoundAfterPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						// Verify write settings permission
						if (canWriteSettings()) {
							setSoundAfterPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						// Verify write settings permission
						if (canWriteSettings()) {
							setSoundAfterPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4: {
					// The row's own text is shared, falling back to the accent label; a missing
					// item or playlist only shows a toast.
					if (shareAllowed) {
						String message = "";
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AccentColors.getLabel(this, defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
				}
				case 6: {
					// Remembers the item and shows the progress dialog; onPrepareDialog then
					// starts the lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					// Downloads a non-stream file and has it played afterwards: a PLAY intent for
					// the service, with the row index, playlist ID, manager prefix, title and a
					// PendingIntent of the manager's load intent, is wrapped in a PendingIntent
					// and handed to the cache service with the download.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes keep each PendingIntent distinct, so a later one
							// does not match and replace an earlier one.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
									Radio99436_PlaylistManager.getPreferenceKeyPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
							}

							Intent loadIntent = Radio99436_PlaylistManager.createLoadIntent(this, "Radio99436_playlist.json");
							playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// When bound, the cache service is called directly; otherwise the
								// same request goes to it as a DOWNLOAD command carrying the URI,
								// autoplay flag and PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// A plain download with autoplay false; live streams and non-downloadable
					// items are skipped.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 16: {
					// Pausing or stopping from a row acts only when that row is the current track
					// of the playlist the service is playing; auto start is turned off first.
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingTrack = playingThis && playlist.isCurrentIndex(position);

						if (playingTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingTrack = playingThis && playlist.isCurrentIndex(position);

						if (playingTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18: {
					// For the current track playback is stopped first; in both cases the cached
					// size is reset to 0 and the rows are redrawn.
					if (audioService != null && playlist != null) {
						boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
						boolean playingTrack = playingThis && playlist.isCurrentIndex(position);

						boolean changed = false;

						if (playingTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Deletes the cached file directly or, when unbound, through a DELETE command
					// to the cache service.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownloadedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			// Every known group reports the item as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog dialog;

		switch (dialogID) {
			// The info view is inflated once per dialog instance and kept, since onPrepareDialog
			// fills it and onSaveInstanceState reads its scroll offset; closing by OK or by cancel
			// clears showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Cancelling the progress dialog cancels the lookup, forgets the item and discards the
			// dialog instance.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogID);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		// Runs on every showDialog, so each showing reflects the current track info fields.
		super.onPrepareDialog(dialogID, dialog);

		if (dialogID == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					// An empty or missing title shows the no-title string.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						String noTitle = getString(R.string.track_has_no_title);
						titleTextView.setText(noTitle);
					} else {
						titleTextView.setText(trackInfoTitle);
					}
				}

				View artistHeadingDivider = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Heading, divider line and text of each section are hidden together when its
				// field is empty and shown together with the text otherwise; album, year, stream
				// statistics and description below follow the same pattern.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.GONE);
					}

					if (artistLineDivider != null) {
						artistLineDivider.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeadingDivider != null) {
						artistHeadingDivider.setVisibility(View.VISIBLE);
					}

					if (artistLineDivider != null) {
						artistLineDivider.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingDivider = trackInfoView.findViewById(R.id.album_heading);
				View albumLineDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingDivider != null) {
						albumHeadingDivider.setVisibility(View.GONE);
					}

					if (albumLineDivider != null) {
						albumLineDivider.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeadingDivider != null) {
						albumHeadingDivider.setVisibility(View.VISIBLE);
					}

					if (albumLineDivider != null) {
						albumLineDivider.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingDivider = trackInfoView.findViewById(R.id.year_heading);
				View yearLineDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingDivider != null) {
						yearHeadingDivider.setVisibility(View.GONE);
					}

					if (yearLineDivider != null) {
						yearLineDivider.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeadingDivider != null) {
						yearHeadingDivider.setVisibility(View.VISIBLE);
					}

					if (yearLineDivider != null) {
						yearLineDivider.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingDivider != null) {
						shoutcastHeadingDivider.setVisibility(View.GONE);
					}

					if (shoutcastLineDivider != null) {
						shoutcastLineDivider.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeadingDivider != null) {
						shoutcastHeadingDivider.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineDivider != null) {
						shoutcastLineDivider.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingDivider = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingDivider != null) {
						descriptionHeadingDivider.setVisibility(View.GONE);
					}

					if (descriptionLineDivider != null) {
						descriptionLineDivider.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeadingDivider != null) {
						descriptionHeadingDivider.setVisibility(View.VISIBLE);
					}

					if (descriptionLineDivider != null) {
						descriptionLineDivider.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has been laid out;
						// trackInfoScrollY is the restored offset, or 0 for a new lookup.
						final ScrollView descriptionScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (descriptionScrollView != null) {
							descriptionScrollView.post(new Runnable() {
								@Override
								public void run() {
									descriptionScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup the progress dialog waits for, chosen by the kind of item.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// A live stream is queried only if its URI is not the last one that failed;
				// otherwise it is shown at once without statistics.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(TrackInfo2 trackInfo) {
								// A null result marks the URI as failed, yet the item is still
								// shown.
								if (trackInfo == null) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, trackInfo);
							}

							// The stream's own URI back means no answer came, so it may be tried
							// again and the item is shown alone. Anything else marks the URI as
							// bad, so the next lookup is skipped, and the error is shown.
							@Override
							public void onError(String html) {
								if (html != null && html.equals(audioItem.uri)) {
									showTrackInfo(audioItem, TrackInfo2.empty());
								} else {
									lastBadHtml = audioItem.uri;
									showTrackInfoError();
								}
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}

					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}

				// A file item is read for its tags, from the app's assets or from its URI.
				trackInfoItem = audioItem;
				TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
					@Override
					public void onComplete(String artist, String album, String year, String html) {
						showTrackTags(audioItem, artist, album, year);
					}

					@Override
					public void onError(String html) {
						showTrackInfoError();
					}
				};

				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try {
						String fileName = audioItem.uri;
						// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no
						// folder the URI is used as is.
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder)) {
							fileName = assetFolder + "/" + fileName;
						}
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { audioItem.uri });
			} else {
				// No item is known, for instance after a restore without one, so the progress
				// dialog is removed on the next pass of the main loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio layout; its controls stub is filled in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the static parent checker whether a parent screen can be reached, passing
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch was found, so the control bar keeps its background; the text color is
		// applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	// Private constants

	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Takes the service from the binder's reference, refreshes the controls, resumes blinking if
	 * paused on this list, reconciles the two playlists, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			hasTimeDisplay();
			updateNowPlayingUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the shared AudioService playlist is not the same as the local one,
			// use the AudioService playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given the local list; a service already holding the
				// same list is kept, and its instance replaces the local one so both share one
				// current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Supply the service with the local playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// isCacheEnabled returns false, so auto start is turned off.
					audioService.setAutoStart(isCacheEnabled());
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				isCacheEnabled();

				// Auto-play may start only when the service is stopped, or paused on another list.
				// An explicit track wins over the pending start of track 0, and both requests are
				// consumed whether or not they played; for example, AutoPlayTrack 3 with a stopped
				// service plays row 3, while a playing service keeps its track.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is opened first and this playlist's cache file merged into it,
			// then the entries are synced with the list.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio99436_cache.dat");
			startCacheSync();

			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// A lost connection drops the pending cache work along with the bound flag.
			cacheBound = false;
			pendingCacheTask = null;
			isCacheEnabled();
		}
	};

	// Fixed feature switches
	private static boolean isCacheEnabled() {
		// Returns false, so every setAutoStart(isCacheEnabled()) call passes false.
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	private static boolean hasSeekBar() {
		// Returns false, so the seek bar is found only by the Stopped handler's lookup.
		return false;
	}

	private void applyThemeColor(int textColor) {
		// With -1, the text color comes from the toolbar theme when that theme resolves; otherwise
		// themeColor keeps its previous value. A given color is used as is.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				int themedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = themedTextColor;
				themeColor = themedTextColor;
			}
		} else {
			themeColor = textColor;
		}

		themeTextColor = themeColor;
		// The secondary color is worked out from the theme, but only themeColor tints the controls
		// below.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save the
	 * result to the playlist file; the manager answers with PLAYLIST_EXPANDED or ERROR, and the
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio99436_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Radio99436/radio_playlist_18";

		Playlist.ShuffleMode smode = getPlaylistShuffleMode();

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = smode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// Set the playlist before starting service
		Radio99436_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99436_track_files);
		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99436_track_titles);
		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99436_track_descriptions);
		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99436_track_types);

		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99436_playlist.json");
		expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// The stored mode wins; then the local playlist's mode, then the service's, and SEQUENTIAL
		// last. An unknown stored name makes valueOf throw.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private boolean hasPhoneHardware() {
		// A missing telephony manager counts as phone hardware; only a reported phone type of NONE
		// counts as none.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Sounds are copied to external storage, so setAsSound needs it mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		final String loadAction = "com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.action.LOAD";
		final String filename = "Radio99436_playlist.json";
		Intent loadIntent = new Intent(loadAction, null, this, Radio99436_PlaylistManager.class);
		// The manager loads the file if it is newer than the given age and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private int displayRotation = -1;
	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same as this activity's; with either side
		// missing it is false.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void requestWriteSettingsPermission(final int type, final int index) {
		// Stored before the dialog so onActivityResult can resume the request after the settings
		// screen.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// OK opens the system write-settings screen for this package; the answer
					// arrives in onActivityResult with code 50. Any other button, or cancelling,
					// drops the pending request.
					case Dialog.BUTTON_POSITIVE: {
							Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.ixlevan.usaclassicrock");
							request.setData(uri);
							startActivityForResult(request, REQUEST_WRITE_SETTINGS_PERMISSION);
						}
						break;

					case Dialog.BUTTON_NEGATIVE:
					default: {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// The mode is applied to the local list and to the service's list, which may be the same
		// object, then stored so getPlaylistShuffleMode and later loads find it.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes at once, so a playlist load right after sees the new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Repeat mode goes to the service through its setter and to the local list directly, then
		// is stored for later loads.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and for
	 * ringtones phone hardware. Each failure shows a toast; success hands item, folder and type to
	 * the ringtone service, which reports back by broadcast.
	 */
	private void setAsSound(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String noRingtone = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, noRingtone, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String noRingtone = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, noRingtone, Toast.LENGTH_LONG).show();
		}
	}

	private void setSoundAfterPermission(int newPermissionType, int newPermissionTrack) {
		// Stored first so the dialog and permission callbacks know what to set.
		pendingPermissionType = newPermissionType;
		pendingPermissionTrack = newPermissionTrack;

		// With storage write access the type is mapped to its RingtoneManager value and set at
		// once, then the pending pair is cleared; unknown types are ignored.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			int sound = 0;
			switch (newPermissionType) {
				case 1:
					sound = RingtoneManager.TYPE_RINGTONE;
					setAsSound(newPermissionTrack, sound);
					break;
				case 2:
					sound = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(newPermissionTrack, sound);
					break;
				case 3:
					sound = RingtoneManager.TYPE_ALARM;
					setAsSound(newPermissionTrack, sound);
					break;
				default:
					// Request code not recognized
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		} else  {
			// Without access, a rationale dialog is shown first when the system says so. The sound
			// type doubles as request code, so onRequestPermissionsResult's cases 1 to 3 map it
			// back.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case Dialog.BUTTON_POSITIVE:
								int type = pendingPermissionType;
								String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Radio99436.this,
										new String[] { permission }, type);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[] { permission }, newPermissionType);
			}
		}
	}

	private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button value.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A file's tags: the item's title and description with the file's artist, album and year,
	 * shown like showTrackInfo shows a stream's figures.
	 */
	private void showTrackTags(final AudioItem audioItem, final String artist, final String album, final String year) {
		// Task and item are cleared before posting, so a new lookup can start; the dialog work is
		// posted because this runs from a task callback.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = audioItem.title;
					// A file has no stream statistics, so that section is hidden.
					trackInfoShoutcast = "";
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// A lookup that failed: the progress dialog gives way to the error dialog 4 of AndromoActivity.
	private void showTrackInfoError() {
		// Clears the lookup state before switching dialogs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showDialog(4);
				}
			});
		}
	}

	/**
	 * Shows a stream's info dialog; a null or the empty TrackInfo2 shows only the item's title and
	 * description.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		final AudioItem finalAudioItem = audioItem;
		final TrackInfo2 finalTrackInfo = trackInfo;
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty marker is compared by reference, so only that very instance counts
					// as no statistics.
					if (finalTrackInfo != null && finalTrackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						// With a song title, the title reads the item title, a blank line, then
						// the song; for example "Radio" and "Song" give "Radio", an empty line and
						// "Song".
						if (finalTrackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = finalAudioItem.title + newline + newline + finalTrackInfo.getSongTitle();
						} else {
							trackInfoTitle = finalAudioItem.title;
						}

						StringBuilder builder = new StringBuilder();
						// A non-zero status reads as online; then current with unique listeners,
						// peak, maximum and bitrate, one per line.
						String onlineStatus = getString(finalTrackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						builder.append(onlineStatus).append(newline);
						builder.append(getString(R.string.metadata_current_listeners,
								finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners)).append(newline);
						builder.append(getString(R.string.metadata_peak_listeners,
								finalTrackInfo.peakListeners)).append(newline);
						builder.append(getString(R.string.metadata_max_listeners,
								finalTrackInfo.maxListeners)).append(newline);
						builder.append(getString(R.string.metadata_bitrate,
								finalTrackInfo.bitrate));
						shoutcast = builder.toString();
					} else {
						trackInfoTitle = finalAudioItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Stream info has no tags, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalAudioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(finalAudioItem.uri);
				}
			});
		}
	}

	private void setPlaylistSync(Playlist newPlaylist) {
		// Hands a new playlist to the service while keeping its place. When the service's list no
		// longer matches the local one and is not the same as the new one either, the service
		// keeps its list untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The new list takes over the service's playback state, so the rows show the right
				// marks.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updateNowPlayingUi() {
		// Only the playlist the service is playing drives the controls.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.isActive()) {
			// A null title view means the title was reset, as playTrack does, so the service's
			// text is set and the view looked up again.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int progress = audioService.getPosition();
			if (progress != -1) {
				setTimeText(TimeFormatter.format(progress));
			} else {
				setTimeText("0:00");
			}

			// Starts the once-a-second position loop while playing.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		// Buttons follow the service's playing state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTimeText(String text) {
		// The view is looked up lazily, since onStop and playTrack may have dropped it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded even if the view is missing, so the text is saved and restored.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file holds the shuffle and repeat modes, separate from the
		// per-activity getPreferences used for scroll state.
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Makes the row current locally, then, if the service is known and the adapter has the item,
	 * gives the service this playlist and sends a PLAY command with the index; nothing happens
	 * without the service or the item.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				startIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
				startService(startIntent);

				// Dropping the title view makes updateNowPlayingUi set the new title.
				trackTitleView = null;

				// When not bound, the play intent is also used to bind, so the UI refreshes in
				// onServiceConnected.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * The scroll position is stored per activity in getPreferences. If no row is completely
	 * visible, 0 is saved.
	 */
	private void savePlaybackState() {
		// Save scroll position and playback state
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					// State name and current index are written only when a playlist exists; the
					// scroll position is written either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap the playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99436));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Without the service auto-play waits; onServiceConnected will handle it.
		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play follows the same rule as onServiceConnected: the service must be stopped, or
		// paused on another list, and each request is consumed even when nothing starts.
		if (autoPlayTrack >= 0) {
			boolean playingList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean playingList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
				playTrack(0);
			}
		} else {
			return;
		}

		autoPlayPending = false;
	}

	private void restoreScrollPosition() {
		// Scrolls to the saved first row, or to row 0 if none was saved.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Filled by showTrackInfo or showTrackTags, read by onPrepareDialog and kept across recreation
	 * through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private boolean isNewHtml(String html) {
		// A null URI is never new; for example, after "a" failed, "a" is not new and "b" is.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// Needs a bound cache service and a non-empty name; the path comes from the service.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

    /**
     * For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A
     * remote item also gets " " and its URI. A missing title falls back to the URI alone. The
     * result is wrapped in listening_to, or is empty when the item has neither title nor URI.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                }

				// isShareable decides whether the URI is appended after a space.
				if (audioItem.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
            } else {
				String filename = audioItem.uri;

				if (filename != null && filename.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
            }
        }
        if (nowPlayingText != null && nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        } else {
            nowPlayingText = "";
        }

        return nowPlayingText;
    }

	private String getSoundTypeName(int type) {
		// Callers pass only the three RingtoneManager types; any other value throws.
		int typeName = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeName);
	}

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		// The task reaches the activity's fields through radio.
		syncTask = new PlaylistSyncTask();
		syncTask.radio = this;
		syncTask.execute();
	}

	/**
	 * Brings each playlist track's cache entry into line with the caching settings and with
	 * playback, in the background, and returns whether any entry changed. It reads the activity's
	 * fields from the background thread and checks for cancellation before each track.
	 */
	final class PlaylistSyncTask extends AsyncTask {
		Radio99436 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = radio.playlist;
			boolean saveCache = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (currentPlaylist != null && radio.audioCacheService != null) {
				boolean cachingAllowed = PlaybackCacheHelper.isKeepCachedEnabled();
				boolean downloadingAllowed = PlaybackCacheHelper.isAutoDownloadEnabled();
				AudioService service = radio.audioService;
				if (service != null) {
					boolean playingThis = currentPlaylist.isSameAs(service.getPlaylist());
					// For another list's playback an empty item is used, so this list's tracks are
					// compared with it and not with a track of that other list.
					AudioItem nowPlayingItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String filename = track.uri;

							boolean nowPlaying = track.isSameAs(nowPlayingItem);

							if (radio.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								// A persistent entry stays so only while keeping cached files is
								// allowed and its file exists; otherwise it becomes
								// non-persistent.
								if (cacheItem.persistent) {
									if (!(cachingAllowed && radio.cacheFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setItemPersistent(filename, false);
										saveCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemPersistent(filename, true);
									} else {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									saveCache = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloadable tracks are started only when auto download
								// is allowed.
								if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										radio.audioCacheService.download(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !nowPlaying)) {
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									saveCache = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing, PAUSED
							// while paused; other states leave it unchanged.
							if (playingThis && nowPlaying) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}
									saveCache = true;
								} else if (service.isPaused()) {
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									saveCache = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only persistence is reconciled, with the same
					// rules as above.
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String filename = track.uri;
							if (radio.audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.persistent) {
									if (cachingAllowed && radio.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemPersistent(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemPersistent(filename, true);
									} else {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								saveCache = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return saveCache;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// A cancelled task leaves the rows alone; otherwise any change redraws them.
			if (!isCancelled() && cacheChanged) {
				RecyclerView playlistView = radio.playlistView;
				if (playlistView != null) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void savePlaylist() {
		final String saveAction = "com.ixlevan.usaclassicrock.Radio99436.PlaylistManager.action.SAVE";
		final String filename = "Radio99436_playlist.json";
		Intent playlistManagerIntent = new Intent(saveAction, null, this, Radio99436_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
		// The manager saves the playlist set here, so it must be set before the service starts;
		// PLAYLIST_SAVED reports the result.
		Radio99436_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void startRefreshProgress() {
		boolean pending = true;
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		startProgressPending = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the pending request too, so a later menu creation does not restart the spinner.
		startProgressPending = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing; in every other case play shows, one
		// hiding the other.
		boolean showPlayButton = true;
		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				showPlayButton = false;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Plays the list's current index, or 0 without a playlist, after giving the service
			// this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlistTrackIndex = 0;
				if (playlist != null) {
					playlistTrackIndex = playlist.getCurrentIndex();
				}
				trackIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", playlistTrackIndex);
				trackIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
				startService(trackIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, it moves to the previous track; otherwise only
			// the local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Same as previous: the service advances its own list, or the local cursor advances as
			// a manual step.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, starting from the mode
			// getPlaylistShuffleMode reports, and confirms with a toast.
			Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a missing playlist or mode as
			// OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}
