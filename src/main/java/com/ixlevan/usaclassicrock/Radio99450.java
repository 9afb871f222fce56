/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService tracks which items are queued, downloaded or
 * playing. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio99450_PlaylistManager; the manager's results come back as local broadcasts that replace
 * `playlist`, push it to the service and refresh the adapter. Playback changes arrive as local
 * broadcasts that update the title line, time text, seek bar, buttons and blink timer, and restart
 * a background CacheSyncTask that brings cache states in line with the player. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so nothing from the services
 * reaches the screen while it is stopped. Context menu actions set tones after a write-settings
 * and storage permission chain, share a track description, manage cache files and open a track
 * info dialog that a background lookup fills.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Radio99450 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate stores AccentColors.getDefault; share actions pass it to
     * AccentColors.getLabel to build a fallback text when no track can be described.
     */
    int fallbackTitleIndex = -1;
	/**
	 * Tone type waiting on a permission (1 ringtone, 2 notification, 3 alarm, matching the context
	 * menu groups), or -1 when none is pending. It is also used as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a tone type.
	 */
	private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending tone request applies to; reset to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;

	/**
	 * True when Playlist.isExpandable reports that the track list needs expanding; the list then
	 * comes from the playlist manager's file, and onStop saves it and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch; consumed, and cleared, by whichever of
	 * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service, so
	 * track 0 starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Created on first use and then reused by showToast, so quick mode toggles replace the text of
     * one toast rather than queueing several.
     */
    private Toast toast = null;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;

    /**
     * Tint for the control icons and text; applyToolbarColors replaces this default from the
     * toolbar swatch or the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Starts equal to primaryColor in applyToolbarColors and is replaced by the theme's secondary
     * colour when the toolbar theme resolves.
     */
    private int secondaryColor = 0xdfffffff;

    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;

	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu acts on it, and it is saved in the instance state.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it, and it is
	 * kept across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * The list shown in the adapter; replaced wholesale by playlist manager broadcasts, and
	 * swapped for the service's own instance in onServiceConnected when both describe the same
	 * list, so index and state are then shared.
	 */
	private Playlist playlist;

	/**
	 * Null until the playback connection reports the service; onDestroy clears it, while
	 * onServiceDisconnected leaves the last reference in place.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * while a bind is still in flight; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Links the activity to AudioService; the connect callback is where the activity's and the
	 * service's playlists are reconciled and any pending auto play is started.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The service object is read from the binder's serviceRef and cast, so audioService
			// may be null if that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs after audioService is set because updatePlaybackUi does nothing until
			// isPlayingThisPlaylist can see the service.
			updatePlaybackUi();

            // start blinking "current time" if was already paused when bound to service
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {

			    // A service already paused on this list gets the blinking time display straight
			    // away, since no Paused broadcast will arrive for a pause that happened before
			    // binding.
			    if (blinkTimer != null) {
                    blinkTimer.start();
                }
			}

			// A service with no list, or an empty one, is handed this activity's list. If it
			// already holds the same list, the activity adopts the service's instance, and the
			// adapter shows it, so the current index and playback state stay shared. A service
			// holding a different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ( servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
						}
					}
				}

                // Auto play is allowed only when the service is stopped or is paused on another
                // list. Example: the service is playing another station, so isStopped and isPaused
                // are both false and nothing is started; paused on this list also blocks it.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && (! playlist.isSameAs(audioService.getPlaylist())));

                // A track index from the launching intent wins over the generic pending start of
                // track 0. Both are cleared even when canAutoPlay is false, so an auto play that
                // was refused is not tried again later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; the next onStart binds again because bindRequested is
			// still checked together with it.
			serviceBound = false;
		}
	};

	private AudioCacheBinding cacheServiceHelper;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Binds AudioCacheService, whose per-URL entries CacheSyncTask reconciles with the playlist
	 * and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The service is switched to the shared cache file before this activity's own file is
			// merged into it, and the sync starts only after both calls, so it walks the merged
			// entries.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio99450_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flags change; audioCacheService keeps its last reference, which later code
			// still checks against null.
			cacheBound = false;
            cacheServiceHelper = null;
		}
	};

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads all of its state through this field, so it must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

    /**
     * Refreshes the seek bar and time text once a second. It reposts itself only while the service
     * reports playing, so the first tick after a pause or stop ends the chain. With a seek bar it
     * posts on the seek bar, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // A position of -1 means the service has none; the bar is still given -1 and
                    // the time shows "0:00", and ProgressBar clamps a negative progress to its
                    // minimum.
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, then the same once-a-second
                // repost applies.
                int progress = audioService.getPosition();

                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Which visibility the next blink tick sets; it flips on each tick, so the time view
     * alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables that track
     * info callbacks post here run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the time display while paused; the receiver and onServiceConnected start it, and
     * Preparing, Playing, Stopped and onStop stop it and leave the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

	/**
	 * Gates for the context menu entries and their handlers. With these values the menu offers
	 * only track info and share, and the tone cases return without acting.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is pinned with its icon or
	 * removed.
	 */
	private boolean shareActionEnabled = true;	

	/**
	 * True while track info dialog 2 is meant to be visible; saved so the dialog's contents
	 * survive recreation, and onCreate then loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Fields of the track info dialog, written by showTrackInfo, read by onPrepareDialog and
	 * carried through the instance state; an empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up. Progress dialog 3 reads it in onPrepareDialog, and it is
	 * saved as a parcelable so a lookup in progress starts again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by every completion path.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose URL equals this value skips the metadata lookup in isNewUrl. Being
	 * volatile, a write on any thread is visible to that main-thread check. It is saved under the
	 * key "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; used once, then reset.
	 */
	private int autoPlayTrack = -1;

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Lowercasing "Radio" gives "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

	/**
	 * Row taps arrive here from PlaylistAdapter.
	 */
	@Override
	public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at a position through the service: the list's index is set, the item is
	 * taken from the adapter, the service gets this list, and a play intent carries the index.
	 * startService is used as well as the binding, so playback can outlive this activity's unbind
	 * in onStop.
	 */
	private void playTrack(int position) {

        // The index is moved before any check, so even when the service is missing the list's
        // current item changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track;

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        } else {
            track = null;
        }

        // Without an adapter item or a bound service nothing is sent; a tap before the connection
        // is set up only moves the index.
        if (track == null ||
            audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // The action and class are read from the running service so the intent reaches the same
        // service type.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);

        startService(playIntent);

        // Clearing the cached view makes updatePlaybackUi call setTitleText with the service's
        // now-playing text instead of keeping the old title.
        trackTitleView = null;

        // serviceBound can be false here even with audioService set, after a disconnect; binding
        // again lets onServiceConnected refresh the screen later.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

	/**
	 * Builds the long-press menu for a row. The group id chooses the action and the item id
	 * carries the row position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a cellular radio, since setAsSound refuses ringtones
			// on devices without one.
			if (ringtoneAllowed && hasCellularRadio()) {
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

	/**
	 * Decodes the group id as the action and the item id as the playlist position set in
	 * onCreateItemContextMenu. Handled groups return true; unknown groups, and items without an
	 * id, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();

		if (position != View.NO_ID) {

            switch (item.getGroupId()) {

                // Tone setting is two steps: without WRITE_SETTINGS the user is sent to the
                // settings screen first, and onActivityResult with code 50 continues to the
                // storage permission step; with it, the storage step runs now.
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // set message notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                // The share text is the item's description, or the "listening to" text built from
                // the fallback label when describeItem returns an empty string.
                case 4: // send
                    if (shareAllowed) {

                        Intent sendIntent = null;
                        String shareText;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {

                                shareText = describeItem(audioItem);

                                if (shareText.length() == 0) {
                                    String colorName = AccentColors.getLabel(this, fallbackTitleIndex);
                                    shareText = getString(R.string.listening_to, colorName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Storing the item and showing progress dialog 3 is enough: onPrepareDialog for
                // dialog 3 starts the lookup for pendingTrackItem.
                case 6: // track info

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a file and plays it when done. Only downloadable, non-live items
                // qualify. The play intent is wrapped in a PendingIntent for the cache service to
                // fire after the download.
                case 11: // start
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // apart, because the platform treats intents that differ only in
                            // extras as the same PendingIntent when the request code matches.
                            int requestCode = IdGenerator.next();

                            Playlist playlistObj = playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                "com.ixlevan.usaclassicrock.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                            if (playlistObj != null) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlistObj.id);
                            }

                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99450_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }

                            // A second PendingIntent asks the playlist manager to load this
                            // activity's saved playlist file, so the service can rebuild the list
                            // when it starts playback.
                            Intent playlistLoadIntent = Radio99450_PlaylistManager.createLoadIntent(this, "Radio99450_playlist.json");

                            PendingIntent playlistLoadPI = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    playlistLoadIntent,
                                    0
                            );

                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", playlistLoadPI);

                            PendingIntent pi = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                            );

                            // getService may return null, in which case the user gets an error
                            // toast and nothing is queued.
                            if (pi != null) {

                                // A bound cache service is called directly; otherwise the same
                                // download, with AUTOPLAY true and the play PendingIntent, is
                                // requested by intent, which also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pi
                                    );
                                } else {

                                    Intent requestIntent = new Intent(
                                        "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    requestIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                    requestIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    requestIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pi);

                                    startService(requestIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                // Queues a download without playing it, directly when the cache service is bound,
                // otherwise by a DOWNLOAD intent with AUTOPLAY false.
                case 12: // add queued or delete non-download file
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri);

                            } else {
                                Intent requestIntent = new Intent(
                                        "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                requestIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                requestIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);

                                startService(requestIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both the cached and the remote choice go through playTrack; which source plays
                // is left to the service.
                case 14: // play/stream from cache
                case 15: // play/stream from remote location (URL)
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track; any other row is ignored.
                case 16: // pause queued item

                    if (audioService != null &&
                        playlist != null) {

                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((playlist.isSameAs(servicePlaylist)) &&
                            (playlist.isCurrentIndex(position))) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop queued item

                    if (audioService != null &&
                        playlist != null) {

                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((playlist.isSameAs(servicePlaylist)) &&
                            (playlist.isCurrentIndex(position))) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(stopIntent);
                        }
                    }
                    break;

                // Clearing the playing item stops playback before its cache size is set to 0. Any
                // other row only has its size reset, and only when the cache service is bound.
                // Rows are redrawn only when something was cleared.
                case 18: // clear queued item

                    boolean audioItemCleared = false;

                    if (audioService != null && playlist != null) {

                        Playlist servicePlaylist = audioService.getPlaylist();

                        // The current-track branch sets audioItemCleared even without a cache
                        // service, because stopping playback alone counts as clearing.
                        if (playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrentIndex(position)) {

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            audioItemCleared = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            audioItemCleared = true;
                        }

                        // notifyDataSetChanged redraws every row so the cleared state shows.
                        if (audioItemCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the downloaded file, directly or through a DELETE intent that starts the
                // cache service.
                case 19: // remove from cache
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteDownloadedFile(audioItem.uri);

                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Groups without a case here are passed to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
		}

		return super.onContextItemSelected(item);
	}

    /**
     * Builds the share line for an item. Present parts follow the title in parentheses, in the
     * order album, artist, year. Example: title "A", no album, artist "B", year "1970" gives "A
     * (B, 1970)"; a title with none of the three gives just "A".
     */
    private String describeItem(AudioItem item) {

        String description = "";

        if (item != null) {

            String title = item.title;

            // Items without a title fall through to the URI branch below, which skips the
            // shareable check.
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Each part counts as present only when non-null and non-empty, so one empty
                // string is treated like a missing one.
                if (hasAlbum || hasArtist || hasYear) {

                    description = title + " (";

                    if (hasAlbum) {

                        description += album;

                        if (hasArtist) {

                            description += ", " + artist;

                            if (hasYear) {
                                description += ", " + year;
                            }

                        } else if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasArtist) {

                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";

                } else {
                    description = title;
                }

                // Shareable items also get their URI, after a space. Example: "A (B, 1970)"
                // becomes "A (B, 1970) " followed by the URI.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }

            } else {

                // Untitled items are described by their URI alone, or by an empty string when it
                // is blank.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // A non-empty description is wrapped in the listening_to format. A null item or a blank
        // uri yields an empty string, so the caller's fallback applies.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

	/**
	 * Second step of tone setting: storage write permission. When it is missing, either a
	 * rationale dialog is shown first or the system request is made with the tone type as request
	 * code. When it is held, the sound is set at once.
	 */
	private void requestRingtonePermission(int type, int position) {

	    // Saved before any dialog because the dialog listeners and the permission result run later
	    // and read these fields.
	    this.pendingPermissionRequest = type;
	    this.pendingPermissionTrack = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field, not the parameter, supplies the request code
                                        // here, since this listener runs after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Radio99450.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // user cancelled
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );

            } else {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }

        } else {

            // Type 1, 2 or 3 maps to the matching RingtoneManager constant; any other value sets
            // nothing, but the pending fields are still cleared.
            int settingsType;

            switch (type) {

                case 1:
                    settingsType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(position, settingsType);
                    break;

                case 2:
                    settingsType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(position, settingsType);
                    break;

                case 3:
                    settingsType = RingtoneManager.TYPE_ALARM;
                    setAsSound(position, settingsType);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
	}

	/**
	 * Request codes 1 to 3 are the tone types from requestRingtonePermission. An empty
	 * grantResults array, as when the request is interrupted, counts as denied. The pending fields
	 * are cleared for every request code, including ones handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

			case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

			case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
	}

    /**
     * Hands an item to SetRingtoneService as a ringtone, notification or alarm sound. Checks run
     * in order: storage mounted, playlist present, valid index, item present, not a live stream,
     * and a cellular radio for ringtones; the first failure shows a toast and stops.
     */
    private void setAsSound(int position, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem selectedItem;

                // An index outside the playlist is treated like a missing item and gets the same
                // error toast.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {

                	// catch and inform invalid attempts to set a tone from a live stream:
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

					// catch and inform invalid attempt to set a ringtone on caller ID on WiFi-only device:
					if (! hasCellularRadio() &&
					    type == RingtoneManager.TYPE_RINGTONE) {

						// A ringtone needs a cellular radio; notification and alarm sounds skip
						// this check.
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();

						return;
					}

                    // The service receives the item as a parcelable extra, the playlist folder and
                    // the RingtoneManager type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);

                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Gives the localized name of a RingtoneManager type for the toast texts. Callers pass only
     * ringtone, notification or alarm; any other type throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {

        int resId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * file system whether the service's path for that name exists. It is called from
     * CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        // Nothing happens unless both a service and a loaded list exist.
        if (audioService != null && loadedPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.isDebugEnabled();

                // Both callers assign loadedPlaylist to playlist first, so this asks whether the
                // service's list already matches the new one; a match skips the index work.
                if (! servicePlaylist.matches(playlist)) {

                    // A service that holds a different list is left with it: the method returns
                    // before setPlaylist.
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the current item is looked up in the loaded list, first as an item
                    // and then by URI. Example: index 4 no longer holds the playing item, which is
                    // found at 7, so the loaded list's index becomes 7.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 leaves the loaded list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state into the new list so rows show the right
                // play state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, when it matched, or when it was the same list,
            // so in each of those cases the service takes the freshly loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Walks the playlist on a background thread and corrects cache entries. Persistent flags must
	 * match the keep-cached setting and the file on disk, downloaded entries become persistent or
	 * are reset, queued entries are downloaded when auto download is on, and stale playing or
	 * streaming marks become stopped. With a service, the current item's state is then set from
	 * the player. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio99450 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Without a playlist or a bound cache service nothing is checked and the result is false.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			int count;
			boolean changed;

			changed = false;

			// Taken once, so a playlist swapped or a service cleared on the main thread while
			// this runs does not change the list being walked.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;

			if (playlist != null && activity.audioCacheService != null) {

				// Both settings are read once so every item in this pass is judged by the same
				// values.
				final boolean cacheAllowed = PlaybackCacheHelper.isKeepCachedEnabled();
				final boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

				if (audioService != null) {

					AudioItem playingItem;
					boolean isPlayingList;

                    isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingList) {
						// Only when the service is on this list is its current item compared with
						// each row.
						playingItem = audioService.getCurrentItem();
					} else {
						// When another playlist is playing, a placeholder item stands in for the
						// current item. isCurrentItem is also always combined with
						// isPlayingList.
						playingItem = AudioItem.empty();
					}

					// The size is read once; cancellation is checked before each item, so a cancel
					// lets the item in progress finish.
					count = playlist.size();

					for (int i = 0; i < count && ! isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String url = item.uri;
							// Compared against the player's item, or against the placeholder when
							// another list plays.
							boolean isCurrentItem = item.isSameAs(playingItem);

							if (activity.audioCacheService.hasItem(url)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A persistent entry stays persistent only while caching is kept
								// and its file exists. Example: keep-cached turned off with the
								// file still on disk gives false, so the flag is cleared.
								if (cacheItem.persistent) {

									boolean persistenceValid = cacheAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (! persistenceValid) {

										activity.audioCacheService.setItemPersistent(url, false);
										changed = true;

									}

								} else {

									// A downloaded entry that is not yet persistent becomes
									// persistent when its file is usable; otherwise its state is
									// reset to NONE.
									if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {

										boolean persistenceValid = cacheAllowed &&
												activity.cachedFileExists(cacheItem.fileName);

										if (persistenceValid) {

											activity.audioCacheService.setItemPersistent(url, true);
											changed = true;

										} else {

											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
											changed = true;

										}
									}
								}

								// cache state "queued"
								CacheItem.CacheState cacheState = cacheItem.state;

								// The state is taken from the entry fetched above. Queued entries
								// start downloading only with auto download on and only for
								// downloadable, non-live items.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {

									if (item.isDownloadable() &&
											! item.type.isLiveStream()) {

										activity.audioCacheService.download(item.uri);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {

									// if this is not the item being played, mark it stopped:
									boolean stopItem = ! (isPlayingList && isCurrentItem);
									// A playing or streaming mark on any row but the player's
									// current item is stale and becomes STOPPED.
									if (stopItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
									}
								}
							}

							// for current item, set state from the player
							if (isPlayingList && isCurrentItem) {

								// The current item gets STREAMING or PLAYING while playing, PAUSED
								// while paused; a stopped player leaves its state as it is.
								if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
								} else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
								}
							}
						}
					}

				} else {

					// Without a service only the persistence checks run, and no playback states
					// are touched.
					count = playlist.size();

					for (int i = 0; i < count && ! isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.persistent) {

									boolean persistenceValid = cacheAllowed &&
											activity.cachedFileExists(cacheItem.fileName);

									if (! persistenceValid) {

										activity.audioCacheService.setItemPersistent(url, false);
										changed = true;

									}

								} else {

									if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {

										boolean persistenceValid = cacheAllowed &&
												activity.cachedFileExists(cacheItem.fileName);

										if (persistenceValid) {

											activity.audioCacheService.setItemPersistent(url, true);
											changed = true;

										} else {

											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
											changed = true;

										}
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * A cancelled sync leaves the rows alone; the result is unboxed from the Boolean
		 * doInBackground returned, and the rows redraw only when something changed.
		 */
		@Override
		protected final void onPostExecute(Object changed) {

			if (! isCancelled()) {

				if (((Boolean) changed) && (activity.recyclerView != null)) {

					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

	/**
	 * Handles AudioService broadcasts. Every one is ignored unless the service is playing this
	 * activity's list, so another station's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {

                // The player type extra is read without being used.
                String stateStr = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // An absent or unknown state name makes valueOf throw, so the service must send
                // one of the enum names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the service's now-playing title, switches to the pause
                    // button, stops blinking and resets the position display to zero.
                    case Preparing:
                        // set title
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop "current time" blink timer and leave it visible:
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Playing refreshes title, time and progress updates through updatePlaybackUi,
                    // then shows the pause button.
                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // stop "current time" blink timer and leave it visible:
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped looks up the seek bar again because onStop clears the field.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop "current time" blink timer and leave it visible:
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title still showing when playback stops is blanked, unless it is the
                        // "no track" text, which is kept.
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {

                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws all rows and restarts the cache sync, so row cache
                // states follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();

            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0; with a seek bar both bar and time text change,
                // without one only the time text.
                if (seekBar != null) {

                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));

                } else {

                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows the "no track" string. Otherwise, while the
                // service is stopped and a real title is showing, the text becomes empty. Example:
                // stopped with title "X" showing and new text "Y" arriving gives an empty title
                // line.
                String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else {

                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {

                            text = "";
                        }
                    }
                }

                setTitleText(text);

            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {

                // The error message replaces the title line when one is sent.
                String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTitleText(text);
                }
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results for load, expand and save requests and installs the
     * resulting list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one: the service is updated when it had no list or held the previous
                // version of this list.
                boolean updateService = (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)
                );

                // The saved repeat mode (default OFF) and the playback order are applied to the
                // new list so user choices survive a reload; an unknown saved repeat name makes
                // valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                // Taken from a static slot on the manager; null means nothing was loaded and the
                // broadcast has no effect.
                Playlist loadedPlaylist = Radio99450_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Runs before the adapter refresh so the service's current track is carried
                    // into the new list first.
                    syncServicePlaylist(playlist);

	                refreshPlaylistAdapter();

                    // Writes the list back through the manager with the modes just applied.
                    savePlaylistFile();

                    // The service takes the new list here even when syncServicePlaylist returned
                    // early for a different list, as long as updateService was computed true.
                    if (updateService) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    // After a reload the title, time and buttons are redrawn, and a paused service
                    // gets the blink that its earlier Paused broadcast started on the old screen.
                    updatePlaybackUi();

                    // start blinking "current time" if was already paused
                    if ((audioService != null) &&
                        (isPlayingThisPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same install steps as a load, without saving here, since the expand request
                // asked the manager to save after expanding.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Radio99450_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateService) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                // Ends the refresh progress whether or not a list arrived.
                hideRefreshAction();

            } else if ("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an ERROR_EXPANDING status stops the refresh progress; other statuses are
                // ignored, and an unknown name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (statusStr != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch colour: the controls bar keeps its colour. The title
	 * colour goes on to applyToolbarColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int title) {

        final int leftControlsColor;

        if (background != -1) {

            this.toolbarColor = background;

            LinearLayout layout;

            // Looks up the controls bar by the stub's id; inflating with NO_ID lets the inflated
            // layout keep its own ids.
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            leftControlsColor = title;

        } else {
            leftControlsColor = title;
        }

        applyToolbarColors(leftControlsColor);
    }

	/**
	 * The possible parent activities are listed in a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    /**
     * Tints the play, pause and stop icons with SRC_IN and colours the title and time text. A
     * colour of -1 asks the toolbar theme for its text colour; when the theme attribute does not
     * resolve, primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int leftControlsColor) {

	    if (leftControlsColor == -1) {

            int styleId;
            styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (styleId != 0) {

                leftControlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                primaryColor = leftControlsColor;
            }

        } else {
            primaryColor = leftControlsColor;
        }

        // secondaryColor defaults to the primary colour and is replaced only when the toolbar
        // theme resolves.
        secondaryColor = primaryColor;

        final int styleId;
        styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (styleId != 0) {

            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Before API 23 any app may write system settings, so true is returned; from API 23 the user's
	 * grant is checked with Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {

		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Tones are copied to external storage, so setAsSound refuses them unless it is mounted.
	 */
	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons and the shuffle and repeat indicators by view id.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int viewId = view.getId();

            // Play sends the list's current index, or 0 without a list, and first hands the
            // service this list so the index refers to it. Without a bound service the tap does
            // nothing.
            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    int position;

                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    } else {
                        position = 0;
                    }

                    playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {

                // When the service plays this list it moves to the previous track; otherwise only
                // the list's own index moves and the rows redraw, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                // Same split as previous: the service advances when it plays this list, otherwise
                // the list advances with reason MANUAL and only the rows change.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {

                    setPlaybackOrder(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );

                } else {

                    setPlaybackOrder(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }

            } else if (viewId ==R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or null mode
                // starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;

                    default:
                        break;
				}
			}
		}
	}

    /**
     * The saved "PLAYLIST_MODE" preference wins; without one the order comes from the list, then
     * the service, then SEQUENTIAL. The result is null if the list's own mode is null, and an
     * unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {

		Playlist.ShuffleMode result = null;

		final SharedPreferences prefs = getPrefs();
		final String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (savedOrder != null) {
			result = Playlist.ShuffleMode.valueOf(savedOrder);
		}

		if (result == null) {

			if (playlist != null) {
				result = playlist.shuffleMode;

			} else if (audioService != null) {
				result = audioService.getShuffleMode();

			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies an order to both the activity's and the service's list, which may be the same
	 * object, saves it so the next getPlaybackOrder returns it, and shows the message when given.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {

		final Playlist.ShuffleMode playbackOrder;

		playbackOrder = order;

		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}

		final Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playbackOrder;
		}

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				// commit writes synchronously, so the saved mode is in place before any later read
				// of the preferences.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
            showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, the list's field is set directly, and the mode is
	 * saved under "REPEAT_MODE", which playlist reloads read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

    /**
     * Messages that are null or empty are dropped, so callers can pass null for a silent change.
     */
    private void showToast(String message) {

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
	 * Pins the share item with its icon or removes it, and keeps the refresh item only for
	 * expandable lists, holding a reference so showRefreshAction can expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {

			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
            menu.removeItem(R.id.share);
		}

	    if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed begins its progress now that the item is
            // available.
            if (startProgressOnReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Shows refresh progress by expanding the item's action view; before the menu exists the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any remembered request, so a later menu creation does
     * not restart it.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressOnReady = false;
    }

	/**
	 * Handles the share item first, then the other items in the switch. result becomes true only
	 * for handled items; otherwise the base class gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean result = false;

		int id = item.getItemId();

		if (id == R.id.share) {

            String shareText = "";

            // While the service is active the share text comes from its now-playing text, skipped
            // when it is the "no track" string, followed by the item URI for shareable items.
            if (audioService != null && audioService.isActive()) {

                String title = audioService.getNowPlayingText();

                if (title != null &&                     // if not null, and
                    title.length() > 0 &&                // if not empty, and
                    (! title.equals(getString(R.string.no_track)))) { // has a valid title...

                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isShareable()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                // With no active service the list's current item is described instead; when
                // neither gives text, the fallback label is used.
                shareText = describeItem(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                String colorName = AccentColors.getLabel(this, fallbackTitleIndex);
                shareText = getString(R.string.listening_to, colorName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            result = true;
		}

		switch (item.getItemId()) {

			// Saves the scroll position and state before starting a new expansion.
			case R.id.refresh:
			    savePlayerState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

			case R.id.stop:
				if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            // The shuffle items leave result false, so the base class also receives them.
            case R.id.shuffle_mode_on: {

                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {

                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            }

			break;

            // Each repeat item acts, and counts as handled, only when a list is loaded.
            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;

                }
            }
            break;

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;

                }
            }
            break;

            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;

                }
            }
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. The grant
	 * is read through canWriteSettings rather than resultCode; granted with a tone pending, the
	 * storage step continues, and otherwise the pending tone is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		switch (requestCode) {
			case 50:
                if (canWriteSettings()) {

                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        // ringtone needs to be set now.
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }

                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

    /**
     * Sets up controls and list, restores dialog and refresh state, decides on auto play and
     * starts getting the playlist; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99450_activity_title);

        ViewStub viewStub;
        viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {

            // The stub becomes the radio controls layout; NO_ID keeps the inflated root's own id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons later toggles their
        // visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since the next calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation looks up a default label index.
        if (fallbackTitleIndex == -1) {
            fallbackTitleIndex = AccentColors.getDefault(this);
        }

        // set when restoring a pending track info request; loads the playlist without a max age
        boolean gettingTrackInfo = false;

        // Restores the track info dialog fields, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved lookup item means dialog 3 will run its lookup again, which also blocks auto
            // play below.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown again right away so the title line is not empty until the
            // service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // The launching intent can name a track to auto play and can mark a launch from the
        // notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: a first launch from the launcher gives true, so track 0 plays once service and
        // list are ready; any recreation or notification launch gives false.
        autoPlayPending = (savedInstanceState == null) &&
                (! fromNotification) &&
                (! gettingTrackInfo);

        // When the manager is not already loading, this activity starts getting the list;
        // otherwise results of the running load arrive through the receiver registered in onStart.
        if (! Radio99450_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99450_track_types, R.array.Radio99450_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;

                // A max age of 0 is sent while track info is showing or being fetched; otherwise
                // 86,400,000 ms, one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;

                } else {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylistFile(maxAgeMillis);

            } else {

                // Non-expandable lists are built here at once from the resource arrays with the
                // current order, repeat OFF and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio99450/radio_playlist_32";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio99450_track_files, R.array.Radio99450_track_titles, R.array.Radio99450_track_descriptions, R.array.Radio99450_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();

                // The adapter is filled right away, which may also start auto play if the service
                // is already bound.
                this.playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }

        } else {

            // During a running load the expandable flags are recomputed only on a fresh start,
            // since recreation restored them; progress shows again if the manager is expanding.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio99450_track_types,
                        R.array.Radio99450_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Radio99450_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume can be adjusted using
        // the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView;
        adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the contentAdLayout container.
        AdManager.loadContentAd(this, adView);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, dialog 3 is the indeterminate progress shown during a lookup;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog result;

        switch (dialogId) {

            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState find its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after recreation once dismissed.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops dialog 3, so the next
                // request builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(dialogId);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the track info fields; dialog 3 starts the lookup for
        // pendingTrackItem.
        if (dialogId == 2) {

            // Without the flag or the inflated view there is nothing to fill.
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView;
            titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {

                String title;

                // An empty title shows the "no title" string instead.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                } else {
                    title = trackInfoTitle;
                }

                titleTextView.setText(title);
            }

            View headingView;
            View lineView;
            TextView textView;

            String content = null;

            // Each section (artist, album, year, stream statistics, description) has a heading, a
            // line and a text view; an empty value hides all three, a value shows them and sets
            // the text.
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null ||
                    trackInfoArtist.length() == 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                content = trackInfoArtist;

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(content);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null ||
                    trackInfoAlbum.length() == 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                content = trackInfoAlbum;

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(content);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null ||
                    trackInfoYear.length() == 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                content = trackInfoYear;

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(content);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null ||
                    trackInfoShoutcast.length() == 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                content = trackInfoShoutcast;

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(content);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null ||
                    trackInfoDescription.length() == 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

            } else {
                content = trackInfoDescription;

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(content);
                    textView.setVisibility(View.VISIBLE);

                    // Restoring the scroll is posted so it runs after the new text has been laid
                    // out; scrolling earlier would be limited by the old height.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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

        } else if (dialogId == 3) {

            // Starts the lookup behind progress dialog 3. A missing item posts an error toast.
            // Live streams go through StreamMetadataTask unless the URL matches lastFailedUrl;
            // other items are read from the app's assets or from their remote URL.
            AudioItem item = pendingTrackItem;

            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
                return;
            }

            if (item.type.isLiveStream()) {

                if (isNewUrl(item.uri)) {

                    pendingTrackItem = item;
                    TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                    StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});

                } else {
                    // A URL matching the last failure skips the lookup, and the dialog opens at
                    // once with only the item title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                }

            } else {

                pendingTrackItem = item;
                TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, item);

                // Asset items are opened as file descriptors, with the playlist folder as prefix
                // when set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;

                    try {

                        String location;
                        String name = item.uri;
                        String folderName = (playlist != null) ? playlist.folder : null;

                        if (folderName != null &&
                                ! "".equals(folderName)) {

                            location = folderName + "/" + name;

                        } else {
                            location = name;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});

                    } catch (IOException ioException) {
                        // A missing asset ends the lookup and still opens the dialog, through
                        // TrackInfoWithoutMetadata, without metadata.
                        ioException.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoWithoutMetadata(this, item));
                        }
                    }

                } else {
                    // Non-asset items are looked up from their URI by RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * A null URL counts as not new; otherwise any URL other than lastFailedUrl is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && ! url.equals(lastFailedUrl);
    }


    /**
     * One listener serves both buttons; it tells them apart by the which value, and cancelling
     * runs the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

	    AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);

		builder.create().show();
	}

    /**
     * True only when both exist and the service's list is the same list as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no cellular radio; when no TelephonyManager is
     * returned the device is assumed to have one.
     */
    private boolean hasCellularRadio() {

	    boolean result;
		TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (teleMgr != null) {
			result = teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

	    return result;
    }

    /**
     * First step of tone setting on devices that withhold WRITE_SETTINGS: explains the need, then
     * opens the system screen for this app, whose return arrives in onActivityResult with code 50.
     */
    private void requestSettingsPermission(int type, int position) {

        this.pendingPermissionRequest = type;
        this.pendingPermissionTrack = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the write-settings screen for this app
                            // directly.
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                            startActivityForResult(permissionIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: // user cancelled

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
	}

    /**
     * One named preferences file holds the repeat and shuffle modes, separate from getPreferences,
     * which stores the scroll position and player state under this activity's own name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Refreshes an expandable list when the activity comes back: EXPANDED re-expands it, SAVED
     * reloads the saved file with a one-day max age, and other statuses leave it alone.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

            AdManager.refresh();

			PlaylistStatus playlistStatus = Radio99450_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {

        Intent playlistIntent;
        playlistIntent = new Intent(
            "com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.action.LOAD",
            null,
            this,
            Radio99450_PlaylistManager.class
        );

        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99450_playlist.json");
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Asks the manager to save the list. The intent carries only the file name, so the list is
     * handed over through the manager's static slot first.
     */
    private void savePlaylistFile() {

        Intent playlistIntent;
        playlistIntent = new Intent(
            "com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.action.SAVE",
            null,
            this,
            Radio99450_PlaylistManager.class
        );

        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99450_playlist.json");
        Radio99450_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A prototype in the manager's
     * static slot carries the key, modes and id to use, and the manager is asked to save after
     * expanding; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {

        Intent playlistIntent;
        playlistIntent = new Intent(
            "com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio99450_PlaylistManager.class
        );

        Playlist.PlaylistExpander prototype;
        prototype = new Playlist.PlaylistExpander(this);
        prototype.key = "Radio99450/radio_playlist_32";
        prototype.source = Playlist.PlaylistSource.AUTOMATIC;
        prototype.shuffleMode = getPlaybackOrder();
        prototype.repeatMode = Playlist.RepeatMode.OFF;
        prototype.id = this.getClass().getName();

        Radio99450_PlaylistManager.setLoadedPlaylist(prototype.build());

        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99450_track_files);
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99450_track_titles);
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99450_track_descriptions);
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99450_track_types);
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99450_playlist.json");
        playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // The refresh item shows progress until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then restores the scroll
     * position and, with a bound service, runs the same one-time auto play as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

	    if (recyclerView == null) {
	        return;
        }

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio99450
            );

            recyclerView.setAdapter(playlistAdapter);

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved first visible row is applied every time the list changes.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            // An intent track index is tried first, under the same stopped or
            // paused-on-another-list rule as onServiceConnected. Example: the service is paused on
            // this list, so neither the index nor track 0 starts, and both requests are still
            // cleared.
            if (autoPlayTrack >= 0) {

                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! playlistsEqual))) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (! playlistsEqual))) {
                    playTrack(0);
                }
            }

            // Cleared whether or not a track started, so auto play is attempted only once.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved by savePlayerState, or to the top when none was saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

	/**
	 * Saves the first fully visible row, plus the list's playback state and current index, in this
	 * activity's own preferences. Nothing is saved before the layout manager exists.
	 */
	private void savePlayerState() {

		int firstItemIndex = 0;

        if (layoutManager != null) {
            firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, NO_POSITION is stored as 0 so the restore goes to the
            // top.
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The pending task state is cleared at once, and the dialog work is posted to the main-thread
     * handler. A live result puts the song title below the item title after a blank line. It also
     * lists online or offline status, listener counts and bitrate.
     */
    // TrackInfoReadyCallback and TrackInfoWithoutMetadata call these three around filling the
    // fields: the lookup is over, the dialog opens scrolled to the top, and it is built afresh.
    void stopTrackInfoRequest() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    // A failed lookup closes dialog 3 and shows the error dialog 4.
    void showTrackInfoError() {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog changes are posted to the main-thread handler because this can be called
            // from the lookup's callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showDialog(4);
                }
            });
        }
    }

    /**
     * Called by the lookup callbacks, and directly when a failed URL is skipped; the dialog work
     * runs later on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {

	    pendingTask = null;
	    pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed first so dialog 2 replaces it.
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // TrackInfo2.empty() is compared by identity. That shared instance means there
                    // is nothing to show beyond the item title.
                    if (result != null && result != TrackInfo2.empty()) {

                        // The platform line separator builds the text. Example: item title
                        // "Station" and song "Tune" give "Station", a blank line, then "Tune"; an
                        // empty song title leaves just "Station".
                        String nl = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + result.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        String statusStr;
                        // A non-zero status shows the online text, zero the offline text.
                        if (result.status != 0) {
                            statusStr = getString(R.string.metadata_status_online);
                        } else {
                            statusStr = getString(R.string.metadata_status_offline);
                        }

                        String listenersCurToHigh =
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners);

                        String listenersPeak =
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners);

                        String listenersMax =
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners);

                        String bitrate =
                                getString(R.string.metadata_bitrate, result.bitrate);

                        // The statistics section has five lines: status, current and unique
                        // listeners, peak, maximum, then bitrate.
                        shoutcast =
                                statusStr +
                                        nl +
                                        listenersCurToHigh +
                                        nl +
                                        listenersPeak +
                                        nl +
                                        listenersMax +
                                        nl +
                                        bitrate;

                    } else {

                        title = item.title;
                        shoutcast = "";
                    }

                    // This path never fills artist, album or year, so those sections are hidden;
                    // the description comes from the item itself.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog returns without
                    // filling anything while it is false.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Cancels any lookup still running and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

	/**
	 * The flag records that a configuration change is keeping the instance; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Supplies the layout that onCreate then searches for the controls stub and the list.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause, so a later restore sees the
        // latest values.
        savePlayerState();

        retainingInstance = false;
    }

    /**
     * Keeps the track info dialog, its pending lookup, the last failed URL, the refresh flags and
     * the status text for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved by its item, which makes onCreate block auto play and
        // onPrepareDialog start the lookup again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise it is not
        // saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the playback and cache services, registers the three local broadcast receivers once,
	 * and refreshes the playback display.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// The player type is read from PodcastPreferences on every start.
		sourceType = PodcastPreferences.getPlayerType(this);

        // A bind is skipped while one is already bound or requested, so repeated starts never bind
        // twice.
        boolean shouldBind = (! serviceBound) && (! bindRequested);
        int flags = Context.BIND_AUTO_CREATE;

		if (shouldBind) {

			bindRequested = true;

		    Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.audio.action.START",
                null,
                this,
                AudioService.class
            );

			intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

		    // The START intent with player type 3 is used only for binding here; playback itself
		    // starts through playTrack or the play button.
		    bindService(intent, playbackConnection, flags);
        }

		if (! cacheBound) {
			// cacheBound stores the result of bindService, so a failed bind is tried again at the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, flags);
		}

		// register audio service broadcast receiver if needed
		if (audioServiceReceiver == null) {

			// The filter lists every action AudioServiceReceiver handles; broadcasts sent through
			// LocalBroadcastManager with other actions never reach it.
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// register ringtone service broadcast receiver if needed
		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

        // register playlist manager broadcast receiver if needed
        if (playlistReceiver == null) {

            // Covers all five manager results, including the saved and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually a no-op on first start because the service is not bound yet; onServiceConnected
        // repeats it.
        updatePlaybackUi();
	}

	/**
	 * Saves an expandable list, stops the cache sync and blink, unbinds both services and
	 * unregisters all receivers, so no broadcast updates the screen while stopped.
	 */
	@Override
	public void onStop() {

		super.onStop();

        // Skips saving while the manager is already saving or expanding, so two writes of the list
        // file are never started together.
        if (playlistExpandable && (! Radio99450_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blink timer is started again from onServiceConnected after the next bind if still
		// paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// A bind still in flight is also undone, because bindRequested alone is enough to call
		// unbindService on the connection.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updatePlaybackUi writes the title again and the Stopped broadcast
        // finds the seek bar anew.
        trackTitleView = null;
        seekBar = null;

        // Clears any remembered progress request as well as the visible progress.
        hideRefreshAction();
	}

	/**
	 * A delayed ad load fills the same contentAdLayout container as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setTitleText(String text) {

        statusText = text; // retain this value so progress updates
        // do not overwrite it in the display.

        if (trackTitleView == null) {
            // The view is looked up lazily and cached; a layout without it simply leaves only
            // statusText updated.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds and caches the time view on first use; the blink timer and progress updater read the
     * same field.
     */
    private void setTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Redraws title, time and buttons only while the service plays this list; another list's
     * playback leaves the screen untouched.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.isActive()) {

                // The title is written only when the view is not yet cached, so a status or error
                // already shown is kept; playTrack and onStop clear the field to force a new
                // title.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();

                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                // Starts the once-a-second progress updates one second from now while the service
                // is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                // An inactive service on this list shows zero time without starting updates.
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows play or pause so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playback of another list counts as not playing. Example: the service plays another
        // station and reports true, but the AND makes it false, so this screen shows the play
        // button.
        isPlaying &= isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
