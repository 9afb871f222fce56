/*
 * Shows a list of audio tracks with a small player bar, and plays them through a bound
 * AudioService while a bound AudioCacheService keeps track of downloaded copies. onCreate either
 * builds the playlist from resource arrays at once or, for an expandable list, asks the
 * Radio99444_PlaylistManager service to load or expand it. The result comes back as a local
 * broadcast to PlaylistManagerReceiver, which swaps the playlist field, hands the list to the
 * audio service and redraws the rows. onStart binds both services and registers the local
 * receivers, and onStop undoes all of it, so the service fields are only set between those two
 * calls. Playback events reach AudioServiceReceiver, which updates the buttons, time text and
 * title and restarts CacheSyncTask, a background pass that brings each row's cache state in line
 * with the player.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The list adapter calls back into onItemClick for a row tap and onCreateItemContextMenu for a
 * long press, while the play, pause and stop buttons in the inflated controls are wired to onClick
 * in onCreate.
 */
public class Radio99444 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ANALYTICS_CATEGORY = "Radio";

    /**
     * Used as the builder key both for the list built from resources in onCreate and for the shell
     * list handed to the playlist manager in expandPlaylist.
     */
    protected static final String PLAYLIST_KEY              = "Radio99444/radio_playlist_26";
    /**
     * The one file name given to the playlist manager for loading, saving and expanding, and also
     * used to build the reload intent attached to download-and-play requests.
     */
    protected static final String PLAYLIST_FILE             = "Radio99444_playlist.json";
    /**
     * Merged into the shared cache file when the cache service connects; the service switches to
     * SHARED_CACHE_FILE first, so the shared file is the one that ends up holding both.
     */
    protected static final String CACHE_FILE                = "Radio99444_cache.dat";
    protected static final String SHARED_CACHE_FILE         = "audio_cache.dat";
    protected static final int playlistItemLayoutId         = R.layout.audio_list_row_radio99444;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * retries the pending ringtone request.
     */
    protected static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts at -1 and is resolved once in onCreate; the share actions use it to fill the fallback
     * "listening to" text when no track text can be built.
     */
    int appNameResId   = -1;
    private int displayRotation = -1;

    // Saved instance state keys - dialog state.
    private static final String SHOWING_TRACK_INFO     = "ShowingTrackInfo";
    /**
     * The key name differs from the constant name: it stores the pending AudioItem whose
     * track-info lookup was still running, and onCreate treats its presence as a request to show
     * the dialog again.
     */
    private static final String TRACK_INFO_STREAM      = "GettingTrackInfo";
    private static final String LAST_BAD_TRACK_INFO    = "LastBad7Html";
    private static final String TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";

    // Saved instance state keys - toolbar.
    private static final String STATUS_TEXT             = "StatusText";
    /**
     * Stores refreshSpinning, i.e. whether the refresh spinner was asked to start before the menu
     * item existed, so onCreateOptionsMenu can start it after a restart.
     */
    private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED   = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
    private static final String EXTRA_AUTO_PLAY_TRACK   = "AutoPlayTrack";

    // Persisted preference keys.
    private static final String PREFS_LIST_INDEX    = "listIndex";
    private static final String PREFS_PLAYER_STATE  = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * dialogGettingInfo is the progress dialog shown while a lookup runs.
     */
    private static final int dialogTrackInfo     = 2;
    private static final int dialogGettingInfo   = 3;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, the maximum playlist age passed to
     * loadPlaylistIfStale from onCreate and onRestart.
     */
    private static final int ONE_DAY = 1000 * 60 * 60 * 24;

    private static boolean ignoreRefreshFailure = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Together with pendingTrackIndex this remembers a ringtone request while a permission dialog
     * or the settings screen is open; the value is the context menu group 1, 2 or 3, and both are
     * reset to -1 once the request is done or dropped.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Mirrors the text last put in the title view by setTrackTitle; it is saved in the instance
     * state and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Set only on a fresh start that did not come from the notification; whichever of
     * refreshPlaylistView and onServiceConnected first finds both a playlist and a bound service
     * consumes it.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set just before
     * bindService so a second onStart or playTrack does not bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it can be true before the connection
     * callback has supplied audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * The dialog view inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a read from any thread sees the latest write; hasNewHtml compares a stream's
     * uri with it to decide whether to fetch stream metadata again.
     */
    volatile String lastBadHtml;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Only set when the refresh action is shown; refreshSpinning records a spin request made while
     * this item was null, which onCreateOptionsMenu replays.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK and cancel
     * listeners, saved across restarts, and checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;

    private AudioCacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Switches for the context menu actions; each is checked both when the menu is built and again
     * when an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick, so the next tick shows the time view if this tick hid it.
     */
    private boolean progressVisible = false;
    /**
     * Constructed with no looper argument, so it posts to the thread that created the activity,
     * the main thread; used to run dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Row to start playing on launch, taken from the AutoPlayTrack intent extra; -1 means no
     * request, and it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, and
            // the result may be null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the player bar at once, since state broadcasts sent before the bind completed
            // were not seen by this activity.
            updatePlaybackUi();

            // A service already paused on this list gets the blinking time display as soon as the
            // activity reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciles the two copies of the list: when the service holds the same list, the
            // activity adopts the service's object so both share one current index and state; when
            // the service holds nothing, it is given this activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        // The service's copy is kept but autostart is turned off, so connecting
                        // alone does not start playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Here the service is handed this activity's list, so in the auto-play test
                    // below a paused service counts as paused on this same list and is not
                    // restarted.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If requested, automatically play the track, but only when the service is stopped
                // or paused on another playlist, as in refreshPlaylistView.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit row request takes priority over the plain launch request and clears
                // both flags whether or not it played, so the request runs at most once. Example:
                // AutoPlayTrack 2 with the service stopped plays row 2; with the service already
                // playing, nothing starts and the request is dropped.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last value and onStop
            // resets the binding flags.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference arrives through the same binder type as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The order matters: switch to the shared file, merge this activity's cache file into
            // it, then run a sync pass so it sees the merged states.
            audioCacheService.switchToFile(SHARED_CACHE_FILE);
            audioCacheService.loadAndMerge(CACHE_FILE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheBinding together with the flag; audioCacheService keeps its reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Toggles the time view between visible and invisible on each tick, so the elapsed time
     * flashes while playback is paused; it is started on pause and stopped on play, stop,
     * preparing and onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (progressVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                // The flag is flipped after being applied, so consecutive ticks alternate.
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; it only reschedules itself when
     * isPlaying is true, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no bound service nothing is updated and nothing is rescheduled.
            if (audioService != null) {
                // Update the seek bar.
                if (seekBar != null) {
                    // The position goes both to the seek bar and to the time text as formatted by
                    // TimeFormatter.
                    int progress = audioService.getPosition();
                    // The service returns -1 when it has no position, and the time text then shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // The next run is posted on the seek bar view, so it runs on the main thread.
                    if (audioService.isPlaying()) {
                        // Reschedule in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // Without a seek bar the next run is posted on the time view instead.
                    if (audioService.isPlaying()) {
                        // Reschedule in 1 second.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build the "listening to" text for the given item.
     * @param item audio item
     * @return the text to share.
     */
    private String buildNowPlayingText(AudioItem item) {
        // For title Song, artist Band and year 1975, the text is "Song (Band, 1975)". With only
        // album Hits it is "Song (Hits)". With no title the file name is used, and with neither
        // the text is empty, so callers use their fallback.
        String text = "";
        // A null item gives an empty result, which the share handlers replace with the app-name
        // fallback text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items get their uri appended after a space. Example: title "Song",
                // artist "Band", uri "song.mp3" gives "Song (Band) song.mp3"; if the item is not
                // shareable, it is just "Song (Band)".
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // The uri doubles as the file name; an item with no title shares only its uri,
                // without the shareable check.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string; an empty text is returned as is
        // so the caller can use its fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Set the selected track as a ringtone, asking for the storage permission first if needed.
     * @param requestCode The context menu group of the request (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex The index of the selected track.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored before the permission check so the rationale dialog and
        // onRequestPermissionsResult can find the group and row again.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing the ringtone file needs external storage access, which on newer platforms is
        // granted at run time.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has already refused once, a confirm dialog explains the request first;
            // cancelling or refusing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Confirm to continue... or not!
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The OK button asks the system for the permission; the Cancel button and
                        // any other value clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group number doubles as the permission request code, so
                                // onRequestPermissionsResult can map codes 1, 2 and 3 back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio99444.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Permission already granted: groups 1, 2 and 3 map to the ringtone, notification and
            // alarm types; any other code does nothing.
            switch (requestCode) {
                case 1: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request is finished here, so the pending state is cleared.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist if it is older than the given age.
     * @param maxAgeMilliseconds the maximum age of the saved playlist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // The playlist manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // handled by PlaylistManagerReceiver; onCreate passes 0 as the age while a track-info
        // request is being restored and ONE_DAY otherwise.
        Intent loadIntent = new Intent("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.action.LOAD", null, this, Radio99444_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        // cancel(true) sets the flag that the loops in doInBackground check before each item, so
        // the old pass stops at the next item rather than mid-item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask instance can only be executed once, so each sync gets a fresh task.
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // this field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // The track-info callbacks Radio99444$16 and $17 call these three around filling the fields:
    // the lookup is over, the dialog opens scrolled to the top, and it is built afresh.
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Discarding the managed dialog makes the next showDialog call onCreateDialog again, which
     * inflates a fresh view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(dialogTrackInfo);
    }

    /**
     * Show track information
     * @param item audio item
     * @param info track information
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared on the calling thread, so a progress dialog cancelled after this point finds no
        // task to stop.
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // Dialogs and views can only be touched on the main thread, so the rest of the work is
            // posted there.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(dialogGettingInfo);
                    // A reference comparison with TrackInfo2.empty(): the stream path passes that
                    // same object when it skips the fetch, so only real metadata builds the status
                    // text.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When metadata carries a song title, it goes under the item title after a
                        // blank line. Example: item "Radio X" and song "Hello" give "Radio X", an
                        // empty line, then "Hello".
                        Radio99444.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Five lines built from resource formats: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined with the system line separator.
                        Radio99444.this.trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without metadata only the item title is shown, and the metadata section
                        // is hidden because its text is empty.
                        Radio99444.this.trackInfoTitle = item.title;
                        Radio99444.this.trackInfoShoutcast = "";
                    }
                    // Emptied so that onPrepareDialog hides the artist, album and year rows for a
                    // stream.
                    Radio99444.this.trackInfoArtist = "";
                    Radio99444.this.trackInfoAlbum = "";
                    Radio99444.this.trackInfoYear = "";
                    // The description comes from the item itself, not from the fetched metadata.
                    Radio99444.this.trackInfoDescription = item.description;
                    Radio99444.this.trackInfoScrollY = 0;
                    Radio99444.this.showingTrackInfo = true;

                    // showDialog makes onPrepareDialog run, which copies these fields into the
                    // dialog view and scrolls it to the top.
                    showDialog(dialogTrackInfo);
                    Radio99444.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode of the playlist and remember it.
     * @param shuffleMode the new shuffle mode.
     * @param message optional message to show.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list and the service's list may be separate objects, so the mode is set
        // on both.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        // No bound service means only the local list and the preference are updated.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Stored under PLAYLIST_MODE by enum name; getCurrentPlaylistOrder reads it back with
        // valueOf, and it takes priority over the list's own mode from then on.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is on disk before a playlist load
                // reads it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode of the playlist and remember it.
     * @param repeatMode the new repeat mode.
     * @param message optional message to show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service's mode is changed through its setter, while the local list's field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Saved under REPEAT_MODE; PlaylistManagerReceiver applies it to every loaded or expanded
        // list.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Written by enum name so RepeatMode.valueOf can restore it.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a confirm or cancel dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share the same click listener, which tells them apart by the which
        // argument; the cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Show/hide the appropriate play or pause button based upon playback status.
     * @param playing true if the player is playing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button only shows while this activity's list is the one playing; if the
        // service is playing another list, the play button shows.
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        // Views are looked up lazily and kept, since onCreate may run before the controls stub is
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the cache service has the given file on disk.
     * @param fileName the cached file's name.
     * @return true if the file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty. The cache service
        // resolves the name to a path before the disk check.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Return true if the given page differs from the last bad html page.
     * @param uri The item's uri
     * @return True if we need to reload the html page.
     */
    private boolean hasNewHtml(String uri) {
        // A null uri is never new. Callers pass an item's uri, so a stream whose uri equals
        // lastBadHtml is skipped.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow writing the system settings.
     * @param requestCode The context menu group of the request.
     * @param trackIndex The index of the selected track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored so that onActivityResult can retry the same ringtone request after the settings
        // screen returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Needed on newer platforms, where changing the system ringtone requires the
        // write-settings permission that only a settings screen can grant.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the OK button opens the settings screen; Cancel and any other value drop
                // the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this app's package; the result
                        // comes back under MANAGE_WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        // startActivityForResult is used so onActivityResult can recheck
                        // canWriteSettings when the user comes back.
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hand the loaded playlist to the service, keeping the service's current track when it plays the same list.
     * @param freshList the newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist freshList) {
        // Does nothing until a service is bound and a fresh list exists.
        if (audioService != null && freshList != null) {
            // When the service holds no list yet, the fresh list is handed over unchanged.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the service list matches the activity's current list, the fresh list is
                // handed over with its own current index. Otherwise it is only handed over when it
                // is the same list as the service's; a different list is left alone so its
                // playback is not disturbed.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(freshList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service
                    // reports as current; otherwise the fresh list is searched.
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays an item at index 4, the fresh list was reordered
                    // and holds it at index 2; the check fails, the lookup finds 2, and the fresh
                    // list's current index becomes 2.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Matched by item first and then by uri, so an item rebuilt with
                            // different details but the same location is still found.
                            newCurrentIndex = freshList.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = freshList.indexOf(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the fresh list's own current index as
                    // it was.
                    if (freshList.isValidIndex(newCurrentIndex)) {
                        freshList.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The fresh list takes over the service's state, so rows can show whether it is
                // playing or paused.
                freshList.playbackState = audioService.getState();
            }
            // The service now holds the fresh list object, which the activity also uses.
            audioService.setPlaylist(freshList);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a toast with the given message.
     * @param message The toast message.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass null to change a mode silently.
        if (message != null && message.length() > 0) {
            // Created on first use with empty text, then reused with setText for each message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Depending upon the toolbar's current theme, update the toolbar widgets to match the theme's color.
     */
    private void applyThemeColors(int defaultColor) {
        // -1 means no color was supplied, so it is read from the toolbar_theme attribute; if that
        // attribute does not resolve, toolbarThemeColor keeps its previous value.
        if (defaultColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarThemeColor = defaultColor;
            }
        } else {
            toolbarThemeColor = defaultColor;
        }

        // The accent falls back to the theme color and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        toolbarAccentColor = toolbarThemeColor;
        // The theme is looked up again here because the first lookup only happens on the -1 path.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
        }

        // Each control is tinted with SRC_IN, which keeps the icon's shape and replaces its color;
        // missing views are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the track at the given index as the given ringtone type.
     * @param trackIndex Index of the asset file.
     * @param ringtoneType Ringtone type to set.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        // The ringtone file is written to external storage, so nothing is attempted while it is
        // not mounted.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // An invalid index leaves item null, and the user sees an error instead of a
                // crash.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                // A live stream has no file to copy, so it cannot be a ringtone, notification or
                // alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The work happens in SetRingtoneService, which receives the item, the
                    // playlist folder and the type; it answers with broadcasts that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Reached only for the ringtone type on a device without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message names the sound type through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the elapsed time.
     * @param time position in time.
     */
    private void setCurrentTime(String time) {
        // Lazy lookup because the view comes from the inflated controls stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Play the selected item in the list.
     * @param position the index of the item in the list.
     */
    private void playTrack(int position) {
        // The index is set on the activity's list before the list is handed to the service, so the
        // service starts at that row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter rather than the list; with no adapter or no bound
        // service nothing happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A position the adapter cannot resolve gives null, and playback is not started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Send the intent to play the media.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the row in the TRACK_INDEX extra of its own play action.
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached view makes updatePlaybackUi fetch the now-playing text again,
            // since it only sets the title when this reference is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent;
            // onServiceConnected then refreshes the player bar, so updatePlaybackUi is skipped
            // here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Keeps statusText in step with the view so the title can be saved and restored across
     * restarts.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this activity; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Lower-cases the category, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager service; the reply is a
     * PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Built with the application context, so the intent does not hold on to this activity.
        Intent expandIntent = new Intent("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99444_PlaylistManager.class);

        // This builder supplies only the key, modes and id; the tracks come from the resource ids
        // added below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // Placed in the manager's static slot before the service starts, so the manager can find
        // the list shell to fill.
        Radio99444_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids rather than strings and reads the four parallel arrays
        // itself.
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99444_track_files);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99444_track_titles);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99444_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99444_track_types);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded list to PLAYLIST_FILE, so the next load finds it.
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Playlist work runs in a started service, not in this activity.
        this.startService(expandIntent);

        // Start the spinner because we're starting the action service thread
        startRefreshSpinner();
    }

    /**
     * Notify the adapter of the changed playlist when it's refreshed.
     */
    private void refreshPlaylistView() {
        // Before the list view exists there is nothing to draw, and the auto-play check is skipped
        // too.
        if (recyclerView == null) { // Nothing to do.
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The first refresh creates the adapter with this activity as its click and
            // context-menu listener; later refreshes only swap the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, playlistItemLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, for example before a refresh.
        restoreListPosition();

        // Start a requested automatic playback.
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist. A
            // service already playing, or paused on this list, is not interrupted. The request is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                // The test runs against the list the service holds before playTrack hands it this
                // one.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a row request is tried once.
                autoPlayTrack = -1;
            } else {
                // With no pending launch request there is nothing left to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Both kinds of request end here, so onServiceConnected will not try them again.
            autoPlayPending = false;
        }
    }

    /**
     * A preference file shared by name, holding PLAYLIST_MODE and REPEAT_MODE; this is separate
     * from the activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the mode for shuffling songs.
     * @return the shuffle mode.
     */
    private Playlist.ShuffleMode getCurrentPlaylistOrder() {
        // The mode saved by setPlaylistOrder comes first.
        SharedPreferences prefs = getAudioPreferences();
        // A missing preferences object or key gives null, and the fallbacks below apply.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode, the local list's mode is used, then the service's, then
        // SEQUENTIAL.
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

    /**
     * Restore the scroll position of the list from the saved preferences.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the saved row belongs to this
        // screen only.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the scroll position of the list to the saved preferences.
     */
    private void saveListPosition() {
        // Without a layout manager nothing is saved, including the playback state.
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible the result is
            // NO_POSITION, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    // The list's playback state name and current index are saved alongside the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the service is playing this playlist.
     * @return true if the service is playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Many UI paths depend on this check, so events and controls only act while the service
        // holds the same list as this activity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Return true if we can write to Settings.System.
     * @return true if we can write to Settings.System.
     */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check
        // always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Return true if the device supports telephony.
     * @return true if the device supports telephony.
     */
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Start the spinner animation.
     */
    private void startRefreshSpinner() {
        // With the menu built, the refresh item's action view is expanded to show the spinner;
        // otherwise the request is remembered in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // onCreateOptionsMenu sees this flag and calls back in once the menu item exists.
            refreshSpinning = true;
        }
    }

    /**
     * Stop the spinner animation.
     */
    private void stopRefreshSpinner() {
        // Collapses the action view if it exists and clears any remembered request, so a later
        // menu build does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Draws the title, time and buttons from the service's state; safe to call repeatedly, for
     * example from onStart and after each play.
     */
    private void updatePlaybackUi() {
        // Nothing is drawn while the service is unbound or plays another list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is refreshed only when the view reference was cleared, as playTrack
                // and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from the service is shown as 0:00.
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second position ticker, which keeps going until playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // An inactive service shows 0:00 but keeps the buttons updated below.
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saving runs in the playlist manager service, which answers with PLAYLIST_SAVED; the receiver
     * takes no action on that broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.action.SAVE", null, this, Radio99444_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list is passed through the manager's static slot before the service starts.
        Radio99444_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Create the context menu for the track.
     * @param menu The context menu.
     * @param position The position of the selected list item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id is set to the row position, so onContextItemSelected gets the row back
        // from getItemId; the group number chooses the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item gets a generic header and no track-info entry, but may still get the
            // other entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 shows the track information.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add "set as ringtone", etc. menu items if applicable.
            if (ringtoneEnabled && hasTelephony()) {
                // Ringtone needs both the switch and a telephony device; notification and alarm
                // need only their switches.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Add "share" menu item if enabled.
            if (shareEnabled) {
                // This menu adds groups 1, 2, 3, 4 and 6.
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses one shared static checker for every instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; other results go straight to the
        // superclass.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            // The permission is checked again rather than trusting resultCode, because the
            // settings page does not report the choice.
            if (canWriteSettings()) {
                // Re-entering setRingtoneWithPermission continues with the storage permission step
                // for the saved group and row.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // The permission was not granted, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null)
            return;

        // Button ids route to service actions; each service action is sent as an intent to the
        // service class, not as a direct call.
        switch (view.getId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop and pause are only sent while a service is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this list to the service first and starts at the list's current
                    // index, or at 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Send the intent to play the media.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The player type goes along with the track index in the play intent.
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.indicator_repeat: {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing
                // list or mode counts as OFF. Example: from ONE_TRACK a tap sets ALL_TRACKS and
                // shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.prev: {
                // Play the previous track.
                if (isPlayingThisPlaylist()) {
                    // While this list plays, the service moves to the previous track itself.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Otherwise only the list's current index moves back and the rows are redrawn;
                    // no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Play the next track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same as previous: the index moves forward locally with a MANUAL reason,
                    // without playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the row index set in onCreateItemContextMenu; -1 means an item this class did
        // not add.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group numbers select the action; groups 11 to 19 are handled here although the menu
        // built in this class adds only 1, 2, 3, 4 and 6.
        switch (item.getGroupId()) {
            case 1: {  // ringtone
                // Each ringtone group checks its switch again, then the write-settings permission,
                // then the storage permission in setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    // Without write-settings access, the user is first sent to the settings
                    // screen, and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {  // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {  // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {  // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Uses the same text as the toolbar share when nothing is playing,
                            // built from the chosen row's item.
                            String audioText = buildNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" plus the app name.
                            if (audioText.length() == 0) {
                                audioText = getString(R.string.listening_to, AccentColors.getLabel(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog can start the
                        // lookup for it.
                        pendingItem = audioItem;
                        // The progress dialog is shown first; onPrepareDialog starts the lookup,
                        // and the result dialog replaces it.
                        showDialog(dialogGettingInfo);
                    }
                }
                break;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-stream items can be downloaded and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play intent and the reload intent do not replace each other's or any
                        // earlier PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent names the row, player type, playlist id, manager prefix
                        // and title, so the service can resume this list after the download.
                        Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99444_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads PLAYLIST_FILE travels inside the
                        // play intent.
                        Intent loadIntent = Radio99444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The cache service fires this intent when the download finishes.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // The application context is used, so the download intent does not
                                // reference this activity.
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same direct-or-intent choice as download-and-play, but with AUTOPLAY
                        // false and no play intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel downloading
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                // Groups 14 and 15 both play the row, like a tap.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                // Acts only when the service holds this playlist and isCurrentIndex(index) holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // stop
                // Same test as pause: stop is only sent for the current row of this list on the
                // service.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: { // remove downloaded
                if (audioService != null && playlist != null) {
                    boolean deleteable = false;
                    // For the row this list is playing, playback is stopped before the cached copy
                    // is marked removed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop the current player and remove the local file from the cache.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Stopped through a direct service call, not through an intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // The item's size is set to 0 for its uri.
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        deleteable = true;
                    } else if (audioCacheService != null) {
                        // Remove the local file from the cache.
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        // For other rows the cached copy is marked removed only when the cache
                        // service is bound.
                        deleteable = true;
                    }

                    // Rows are redrawn only when something was marked.
                    if (deleteable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion goes through a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownloadedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                // Unknown groups go to the superclass; every handled group returns true.
                return super.onContextItemSelected(item);
            }
        }

        // Handle this item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, presumably setting the content view through setContentView()
        // below, so the find calls that follow have views to search.
        super.onCreate(savedInstanceState);
        // One local broadcast manager serves all three receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99444_activity_title);

        // Handle setting the player control UI.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the radio layout; the player buttons only exist after
        // this.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View stubElement = stub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (stubElement == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are found after inflation and wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The list view is required; the lines below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameResId == -1) {
            // Get the app name resource ID.
            appNameResId = AccentColors.getDefault(this);
        }

        boolean showTrackinfoRequested = false;
        // Restores the dialog and toolbar state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Get dialog state.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Restoring lastBadHtml keeps hasNewHtml's answer across restarts.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_TRACK_INFO);
            // A saved pending item means a lookup was cut off by the restart.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_STREAM);
            // This flag later sets the playlist load age to 0.
            showTrackinfoRequested = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Get toolbar state.
            // Get the status text if it was set.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title text right away, before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running before the restart is restarted once the menu exists.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_ON_READY);
            needRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check for the auto-play track request.
        boolean fromNotification = false;
        // The launching intent can ask for a row to play and can say it came from the
        // notification.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start not from the notification auto-plays; a restart after rotation does
        // not play again.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // 0 while a track-info dialog was open or pending, ONE_DAY otherwise.
        int maxAgeMsecs = showTrackinfoRequested || showingTrackInfo ? 0 : ONE_DAY;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // arrives through the receiver registered in onStart.
        if (!Radio99444_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list needs expanding is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99444_track_types, R.array.Radio99444_track_files);
            // An expandable list shows the refresh action and loads asynchronously, arriving
            // through PlaylistManagerReceiver.
            if (playlistExpandable) {
                // Show the refresh button for an expandable playlist.
                needRefresh = true;

                // Load the playlist if it is stale.
                loadPlaylistIfStale(maxAgeMsecs);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built here from the four resource arrays, with the same
                // key, modes and id as expandPlaylist.
                builder.key = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Radio99444_track_files, R.array.Radio99444_track_titles, R.array.Radio99444_track_descriptions, R.array.Radio99444_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                // Built synchronously, so the rows can be drawn at once.
                playlist = builder.build();
                // At this point the service is usually not bound yet, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // A fresh start decides expandability here; a restart keeps the restored flags.
            if (savedInstanceState == null) {
                // The chained assignment sets both the refresh flag and the expandable flag to the
                // same value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99444_track_types, R.array.Radio99444_track_files);
            }

            // If the playlist is being expanded, show the spinner.
            if (Radio99444_PlaylistManager.isExpanding(this)) {
                // The spinner shows while an expansion started earlier is still running.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control stream 3, the platform's STREAM_MUSIC.
        this.setVolumeControlStream(3);

        // Ad View Setup
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is recorded from the default display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize the colored theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once per dialog creation and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach it.
            case dialogTrackInfo: {
                LayoutInflater inflate = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = inflate.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later restart does
                            // not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Automatically dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Covers back presses and taps outside the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // The indeterminate progress dialog shown while a lookup runs.
            case dialogGettingInfo: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling it stops the running lookup and forgets the item, so a late result
                // for that item is not shown.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If no task is running, cancelling leaves the fields as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(dialogGettingInfo);
                        }
                    }
                });
                break;
            }
            default: {
                // Other ids are passed to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item only exists for expandable lists; the remembered spinner request is
        // replayed once it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Nulling the field makes startRefreshSpinner store the request instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Completes the menu through a superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ad View Setup
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Ensure outstanding background tasks are stopped.
        if (trackInfoTask != null) {
            // The running lookup is cancelled and its references dropped so nothing keeps this
            // activity after it is destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is dropped even when no task was running.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no current-track view, so the user is told there is none.
            case R.id.goto_current_track: {
                // No current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items need a loaded list; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String audioText = "";
                // While the service is active, the share text comes from its now-playing text,
                // skipping the no_track placeholder, and the current item's uri is added when that
                // item is shareable.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Example: now-playing "Song" and a shareable current item with uri "song.mp3"
                    // give the listening_to text for "Song", a space, then "song.mp3".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, trackTitle);
                    }
                    // The uri is appended even when no usable now-playing text was found.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the text is built from the list's current item,
                    // if it has one.
                    audioText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to "listening to" plus the app name.
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AccentColors.getLabel(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Both shuffle items change the mode and then also pass the item on to the
                // superclass by returning false.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        saveListPosition();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Initialize the dialog's appearance (e.g. each time it's opened).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Runs every time a managed dialog is shown, so the fields are copied into the view on
        // each opening.
        super.onPrepareDialog(id, dlg);
        switch (id) {
            // Each section (artist, album, year, metadata, description) shows its heading, divider
            // and text when its field is non-empty and hides all three otherwise.
            case dialogTrackInfo: {
                // A dialog shown after its state was cleared is left as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Example: showTrackInfo sets the artist to "", so all three artist views are
                    // hidden for a stream.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Scrolling is restored only when there is a description, since that is the
                    // case that places the scroll view's content.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Posted to the view's queue instead of scrolling now, so the scroll
                            // happens after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case dialogGettingInfo: {
                // The item chosen in the context menu or restored from the saved instance state.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Files and assets have their tags read; live streams fetch stream metadata
                    // instead.
                    if (!item.type.isLiveStream()) {
                        this.pendingItem = item;
                        // The callback receives the item, so the dialog can be titled with it when
                        // the result arrives.
                        TrackInfoCallback infoCallback = new Radio99444$16(this, item);
                        // Assets are read from the APK through a file descriptor; other non-stream
                        // items go through a remote lookup.
                        if (item.isAsset())
                        {
                            String filePath;
                            AssetFileDescriptor fd;
                            // The task is stored before the descriptor is opened, so a cancel
                            // during setup finds it.
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            this.trackInfoTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is put in front of the uri when there is
                                // one. Example: folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                                filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or
                                // compressed, which the catch below handles.
                                fd = this.getAssets().openFd(filePath);
                            }
                            catch (IOException e) {
                                // On failure the request is forgotten and a runnable built with
                                // the item is posted to the main thread, then the method returns
                                // without starting a task.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (mainHandler != null)
                                {
                                    // Posted rather than run, since this code runs while the
                                    // progress dialog is being prepared.
                                    mainHandler.post(new Radio99444$17(this, item));
                                }
                                return;
                            }

                            // Start the worker task to fetch the track information from the asset.
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                            // The asset path ends here so the remote lookup below is not started
                            // as well.
                            return;
                        }
                        // Non-asset files are looked up by uri in a background task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else { // Read from stream
                        // A stream whose uri equals lastBadHtml skips the fetch and opens the
                        // dialog with TrackInfo2.empty(), showing only the title and description.
                        if (this.hasNewHtml(item.uri)) {
                            this.pendingItem = item;
                            Radio99444$15 infoCallback = new Radio99444$15(this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(infoCallback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Show the stream without track information.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                } else {
                    // No pending item, so report it in the UI thread.
                    if (mainHandler != null) {
                        // A progress dialog shown with no item cannot fetch anything, so a
                        // runnable is posted to the main thread to handle that.
                        mainHandler.post(new Radio99444$18(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu groups passed by
        // setRingtoneWithPermission; the saved row is used once the permission is granted.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Ensure we're not waiting for permission anymore at this point.
        permissionRequestCode = -1;
        // The pending request is cleared after every result, granted or not.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked when the activity returns from the background.
        if (playlistExpandable) {
            // The ads are refreshed on return.
            AdManager.refresh();
            // The manager's stored status picks the action: EXPANDED rebuilds the list, SAVED
            // loads it if older than a day, and other statuses do nothing.
            PlaylistStatus status = Radio99444_PlaylistManager.readStatus(this);
            // Expansion restarts the spinner and returns, so no load is asked for as well.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved list is only reloaded when it is older than a day.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(ONE_DAY);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass state is saved first, then this activity's own keys.
        super.onSaveInstanceState(savedInstanceState);

        // Dialog state.
        if (pendingItem != null) {
            // Saved only while a lookup is pending; onCreate uses its presence to show the dialog
            // again and to set the load age to 0.
            savedInstanceState.putParcelable(TRACK_INFO_STREAM, pendingItem);
        }
        // Saved even when null, so a restored activity has the same value.
        savedInstanceState.putString(LAST_BAD_TRACK_INFO, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Also stored in the field, so a dialog reopened without a restart scrolls to the
                // same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The spinner request, the refresh flag and the expandable flag are saved so onCreate can
        // skip recomputing them.
        savedInstanceState.putBoolean(START_PROGRESS_ON_READY, refreshSpinning);
        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save toolbar state.
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binding happens here and unbinding in onStop, so the service fields are only used while
        // the activity is visible.
        super.onStart();

        // Get the desired player.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Create and bind the audio service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second start before the connection arrives does not bind
            // again.
            serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and the flag stays
            // false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to update the playback UI when events occur.
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            // Each filter adds the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with the local broadcast manager, so only broadcasts from inside this
                // app are received.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver for the ringtone service.
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a playlist receiver to update the playlist when something changes.
        if (playlistReceiver == null) {
            // Playlist manager results for this screen's own action prefix: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the display in case the broadcast messages were sent before we were registered for receiving them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not being saved or expanded.
        if (playlistExpandable && !Radio99444_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list is saved when the screen stops, unless the manager is already
            // saving or expanding.
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            // The sync pass needs the services that are unbound below, so it is cancelled first.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop the blinking; onServiceConnected starts it again after the next onStart binds.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Unbind the audio service.
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also cancels that bind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            // The cache connection is only unbound if bindService succeeded.
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        // Unregister the broadcast receiver.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a new one next time.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone broadcast receiver.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist broadcast receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared view references make the next updates look the views up again; a cleared title
        // view also makes updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears any remembered request while the screen is hidden.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // -1 means no swatch color was found, and the controls keep their background.
        if (color != -1) {
            // Save the background color.
            toolbarColor = color;

            // Looks up the controls container by the music_controls id.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The theme color is passed even when it is -1, which makes applyThemeColors resolve it
        // from the toolbar theme.
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen layout; the list, the controls stub and the ad container come from it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies; LOADED and EXPANDED replace the activity's list,
     * NOT_LOADED starts an expansion, and an expansion ERROR stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list replaces the current one.
            if ("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Don't change the playback process if we are switching between points of the same playlist.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded list gets the saved repeat mode and the current shuffle mode,
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // The manager's list takes the repeat mode saved in preferences and the current
                // shuffle mode, whatever the file held.
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();
                // The loaded list is read from the manager's static slot; a null slot leaves
                // everything unchanged.
                Playlist freshList = Radio99444_PlaylistManager.getCurrentPlaylist();
                // The same-playlist test above ran before the list is replaced here, against the
                // old list.
                if (freshList != null) {
                    // From here the activity uses the manager's object as its list.
                    playlist = freshList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the list to the service, keeping the service's current track when it
                    // holds the same list.
                    syncServicePlaylist(playlist);

                    // Redraws the rows and runs any pending auto-play, then saves the list with
                    // the modes just applied.
                    refreshPlaylistView();
                    // Writes the list back through the manager so the saved file has the current
                    // modes.
                    savePlaylist();

                    // When the service had no list or the same list, it is given this list object
                    // directly.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The service's playback state may differ from the new list's, so the player
                    // bar is redrawn.
                    updatePlaybackUi();

                    // If the service is paused, flash the position text.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this list makes the time text blink, just as on
                        // reconnect.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the list from defaults.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Don't change the playback process if we are switching between points of the same playlist.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Expansion gets the same modes and service hand-off as a load, but without saving
                // here, since the expand request already asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();
                Playlist freshList = Radio99444_PlaylistManager.getCurrentPlaylist();
                if (freshList != null) {
                    playlist = freshList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Redraws the rows and runs any pending auto-play.
                    refreshPlaylistView();

                    // As on load, a service with no list or the same list gets this object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshSpinner();
            } else if (!"com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaclassicrock.Radio99444.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED broadcasts fall through with no action; an ERROR carries a status name.
                String statusMsg = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        // Only an expansion error stops the spinner; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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

    /**
     * Updates the player bar from the audio service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events for another playlist are ignored, so this screen's bar does not change while
            // a different list plays.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a PlaybackState name and is turned back with valueOf.
                String state = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blinker; after the switch the rows are
                // redrawn and a cache sync pass runs.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // Stopped: the seek bar and time are reset, the buttons show play, and the
                        // blinker stops with the time left visible.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // The seek bar is reset to 0 when present.
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Buttons switch to play.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it is already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updatePlaybackUi restarts the one-second ticker and the buttons
                    // show pause.
                    case Playing: {
                        updatePlaybackUi();
                        // The pause button shows.
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused: the buttons show play and the time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            // The blinker runs until a later state or onStop stops it.
                            progressBlinker.start();
                        }
                        break;
                    }
                    // Preparing: the new track's title is shown, pause is offered, and the time
                    // resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            // The title comes from the service, so it shows as soon as preparation
                            // starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn because they show each track's playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the broadcast as SEEK_POSITION, defaulting to 0.
                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no_track string.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // When the service is stopped and a real title is showing, the new text is
                // replaced with empty text, so stopped playback clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Example: a stopped service sends "Song" while the title shows "Song"; the
                    // title becomes empty.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED has no handler; ERROR shows its message in the title when one is
                // given.
                String error = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute; the pass reads the playlist and both services
         * through it from the background thread.
         */
        Radio99444 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The list reference is read once, so a new list arriving during the pass does not
            // change the items being walked.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing runs without a list and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                // The two settings are read once per pass.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                // With a bound audio service, each item's cache state is also compared with what
                // the player is doing.
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), which
                    // the items are compared with.
                    boolean isSamePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds this list, its current item is the one compared.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The cancel flag is checked before each item, so a cancelled pass stops
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            // Items are matched to the current item by AudioItem.isSameAs.
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only items the cache service knows about have their cache states
                            // adjusted.
                            if (activity.audioCacheService.hasItem(fileName)) {
                                // The cache entry for the file, read by uri.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A persistent item stays persistent only when keepCached is set
                                // and its file is on disk. Otherwise it loses persistence.
                                if (cacheItem.persistent) {
                                    // Demote a persistent item whose file is not kept.
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, non-persistent item becomes persistent when
                                    // keepCached is on and its file is present; otherwise its
                                    // state is reset to NONE.
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Promote a downloaded item.
                                        activity.audioCacheService.setItemPersistent(fileName, true);
                                    } else {
                                        // Otherwise, demote it.
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    // Either branch changes the entry, so rows need redrawing.
                                    changed = true;
                                }

                                // Update queue/dequeue.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading if the
                                // item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Begin download for queued items.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    // Reset "streaming" or "playing" state entries which are no longer current.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING entries that are no longer current are
                                    // set to STOPPED. Example: after moving from row 3 to row 4,
                                    // row 3 changes from PLAYING to STOPPED.
                                    changed = true;
                                }
                            }

                            // State update is only required for the current item
                            if (isSamePlaylist && isCurrent) {
                                // The current item gets STREAMING or PLAYING while the service
                                // plays, or PAUSED while it is paused; a stopped service leaves
                                // the entry unchanged here.
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and local playback get different states.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // A paused service marks the current item PAUSED.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the persistence rules apply and playback
                    // states are left alone.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            // Only entries known to the cache service are touched.
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.persistent) {
                                    // Demote a persistent item whose file is not kept.
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A persistent item whose file is kept stays as it is and
                                        // does not count as a change.
                                        continue;
                                    }
                                    // Otherwise the item loses persistence.
                                    activity.audioCacheService.setItemPersistent(fileName, false);
                                } else {
                                    // Non-persistent items that are not DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Promote a downloaded item.
                                        activity.audioCacheService.setItemPersistent(fileName, true);
                                    } else {
                                        // Otherwise, demote it.
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any change to an entry marks the pass as changed, so
                                // onPostExecute redraws the rows.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // true means at least one entry changed during the pass.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
