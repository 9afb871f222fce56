/*
 * Runs a radio playlist screen. It gets the playlist through the playlist manager service or
 * builds it from resources, shows it in a RecyclerView, and sends play, pause, stop, next and
 * previous requests to a bound AudioService. Playback state comes back as local broadcasts handled
 * by AudioServiceReceiver. PlaylistManagerReceiver swaps in loaded or expanded playlists and
 * aligns them with what the service is playing, and CacheSyncTask reconciles a bound
 * AudioCacheService with the playlist. Bindings and receivers are set up in onStart and undone in
 * onStop, so they only follow the services while the screen is started.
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

public class Radio99421 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static ParentChecker compatHelper = new ParentChecker();

    /**
     * Request codes for the storage permission prompt. Each also names the sound kind:
     * requestStorageThenSetSound and onRequestPermissionsResult turn 1, 2 and 3 into the ringtone
     * types 1, 2 and 4 that setItemAsSound and getSoundTypeName expect, so the two numberings must
     * not be mixed.
     */
    private static final int STORAGE_REQUEST_RINGTONE = 1;
    private static final int STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_REQUEST_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult resumes the pending sound
     * request only when this code comes back and writing is now allowed.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids for showDialog: DIALOG_INFO shows the gathered track details, and
     * DIALOG_GETTING_TRACK_INFO is the spinner whose onPrepareDialog starts the lookup.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Toolbar swatch background colour, stored by onToolbarSwatchReady and painted onto the
     * controls bar.
     */
    private int iconColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or an empty
     * now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and set to null only in onDestroy, so it can still
     * point at the service after onStop unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and by the cache connection callbacks; it
     * guards both the bind and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * startCacheSync cancels this task before starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog, read from its ScrollView when state is saved and
     * reapplied after layout in onPrepareDialog; new results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog, filled by setTrackInfo or TrackInfoCallbackImpl, read by
     * onPrepareDialog and carried through onSaveInstanceState, so the dialog can be rebuilt after
     * rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable, and onCreate treats its presence as pending track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, if any; cancelled when the spinner dialog is cancelled or the activity is
     * destroyed, and set back to null when a result, an error or a cancel is handled.
     */
    TrackInfoTask infoTask;
    /**
     * Address of a live stream whose status page failed. isNewHtml compares against it so the same
     * page is not requested again; volatile makes a write on one thread visible on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager's load and expand cycle instead of
     * being built straight from resources; it decides whether onStop saves, onRestart reloads and
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; cleared after the first
     * auto-play decision in playerConnection or refreshPlaylistAdapter, whichever runs with both a
     * playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;	// start refresh progress when action icon is ready
    private boolean needRefreshAction;	// need refresh action on menu
    /**
     * True while the details dialog is open or should be reopened; cleared by its OK button and
     * cancel listener and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. After the service connects it may be replaced by the service's own
     * instance when both describe the same playlist, so changes made here also reach playback.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding cacheBinding;
    /**
     * Views looked up lazily and cached; onStop drops progressBar and trackTitleView so a later
     * lookup finds them in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen; onCreate replaces it with AccentColors.getDefault, and the share texts
     * use its label as a fallback.
     */
    int accentColor = -1;
    /**
     * Sound request waiting for a permission answer: its request code and track index. -1 means
     * none; declining, cancelling or finishing the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB defaults used until applyThemeColors resolves the toolbar theme.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks a bind that was asked for but may not have connected yet, and keeps
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The sound entries start disabled and share starts enabled; the same flags gate both the
     * context menu entries and the actions in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; lookup
     * callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the playback service. On connect it refreshes the controls, then reconciles
     * playlists: if the service holds the same playlist, its instance is adopted here, and if it
     * holds none or an empty one, it gets this screen's playlist. Any pending auto-play is then
     * decided.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes its service through serviceRef; the null checks below cover a
            // missing service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused session of this playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps one shared object, so the current
                    // index and playback state the service keeps are what the list shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service's playlist is missing or empty, so this screen's playlist is
                    // handed over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index passed in the launch intent wins over plain auto-play. Both flags
                // are cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistAdapter, auto-play starts only when the service is stopped or
                // paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays; if the service is playing, nothing starts, but both flags are still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. Once connected it points the service at the shared cache file,
     * merges in this screen's own cache file and then reconciles cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The switch runs before the merge, and the sync runs only after both, so it reads the
            // cache as merged.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99421_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Tick action for blinking the elapsed time while paused. Each tick applies blinkVisible and
     * then flips it; starting from false, the view is hidden on the first tick, shown on the
     * second, and so on. It does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later while the service is playing, so the loop ends by itself on pause or stop. It posts
     * through the seek bar when one is cached and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00; SeekBar.setProgress clamps the -1 to its
                // minimum.
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    progressBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Fixed answers to the base activity's hooks: no custom window colour, a toolbar, not a detail
     * screen, and the type "Radio" plus the activity title for analytics.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Names of the parent activity classes, read from a string array resource.
     */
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
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * onCreate looks up the music_controls stub, the recycler list and the ad container in this
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playback broadcasts from the audio service; it is registered on the local broadcast
     * manager in onStart and removed in onStop. Every broadcast is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped here, so they never touch these
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: a new track is starting, so the title is refreshed, pause is
                    // offered and the progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateNowPlayingUi also restarts the one-second progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: play is offered again and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
                return;
            }
            // Seek updates move the bar when one is cached and always update the time text.
            if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int pos = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }
            // Empty or missing text becomes the no_track string. Non-empty text that arrives while
            // the service is stopped is blanked unless the title already shows no_track, matching
            // the Stopped case above.
            if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Of the remaining actions only ERROR changes anything: its message replaces the
            // title, while TRACK_CHANGED is received but does nothing here.
            if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action) && "com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded playlist replaces the one on
     * screen, a failed load triggers expansion from resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see if we're currently playing this playlist
                boolean playing = true;
                // Playback counts as this playlist's when a service exists and either holds no
                // playlist or holds one the same as the current one. Example: no service gives
                // false; a service with no playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }

                // get and align playlist
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Repeat comes from REPEAT_MODE with OFF as default and shuffle from
                // getShuffleMode; both are stamped on the loaded playlist, so the saved choices
                // win over what was loaded.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Radio99421_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // Aligning before the adapter refresh carries over the service's current
                    // index, so the playing row shows up at once.
                    alignPlaylists(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist, now carrying the saved modes, is written back through
                    // the manager.
                    savePlaylist();
                    // The service gets the new instance only when playback belongs to this
                    // playlist; a service busy with another playlist is left alone.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // Nothing could be loaded, so the playlist is rebuilt from the resource arrays;
            // PLAYLIST_EXPANDED or ERROR follows.
            if ("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, except there is no save here, since expandPlaylist already
            // asks for SAVE_AFTER_EXPANDING, and the refresh spinner stops even when no playlist
            // arrived.
            if ("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see if we're currently playing this playlist
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playing = false;
                }

                // get and align playlist
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Radio99421_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    alignPlaylists(playlist);
                    refreshPlaylistAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
                return;
            }
            // Only the ERROR action is acted on; PLAYLIST_SAVED needs nothing. An ERROR_EXPANDING
            // status stops the spinner, other statuses are ignored, and valueOf throws on an
            // unknown status name.
            if (!"com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // turn off refreshing
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // execute runs doInBackground off the UI thread; onPostExecute then runs on the UI thread.
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the playlist and
     * with what the service is playing. It returns whether anything changed, and onPostExecute
     * redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once into locals so the whole pass works on the same playlist and
            // service even if they are replaced meanwhile.
            Playlist currentPlaylist = playlist;
            AudioService audioService = Radio99421.this.audioService;
            boolean modified = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Both cache settings are read once per pass.
                boolean cacheEnabled = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When another playlist is playing, playingThis is false and the current item
                    // is AudioItem.empty(), so the branch that marks the current item is skipped.
                    boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = currentPlaylist.size();
                    // The loop stops between items once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A persistent record stays persistent only while keeping is
                                // enabled and its file still exists; otherwise it is demoted.
                                // Example: with keep-cached off, every persistent entry in the
                                // playlist loses that flag.
                                if (cacheItem.persistent) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemPersistent(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries start downloading, except
                                // items that are not downloadable or are live streams. Otherwise,
                                // entries marked PLAYING or STREAMING that are not this playlist's
                                // current item are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // alone and does not count as a change.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only persistence is reconciled, by the same rules as
                    // above; queued downloads and playback marks are untouched.
                    int numItems = currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.persistent) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemPersistent(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass was not cancelled and changed something; the Boolean from
         * doInBackground is unboxed here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modificationsMade = (Boolean) result;
            if (!isCancelled() && modificationsMade && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. It returns an empty
     * string when the item has neither title nor URI, so the caller can substitute its own text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses after the title, joined by ", ". Example: title Song,
                // artist A, album B and no year give "Song (A, B)"; with no artist, album B and
                // year Y give "Song (B, Y)".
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
                // Shareable items get their URI appended after one space, e.g. "Song (A) " plus
                // the URI. With no title, the URI alone is used, and with neither, an empty string
                // is returned so the caller's fallback is used.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the URI alone becomes the text, shareable or not.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty instead of becoming a bare listening_to phrase.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Paints the play, pause and stop icons and the title and time text in one text colour. A
     * swatch colour of -1 means none was given, so the toolbar theme's text colour is used; if the
     * theme attribute is missing, the previous textColor is kept. toolbarColor is then derived
     * from the theme as a secondary colour of that text colour.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = swatchTextColor;
            }
        } else {
            this.textColor = swatchTextColor;
        }

        this.toolbarColor = this.textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
        }
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps ringtone types to their display names. Only 1, 2 and 4 are accepted; anything else,
     * including the storage request code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(typeNameResId);
    }

    /**
     * Shows pause in place of play only when playing is passed and the service is on this
     * playlist. Example: while another screen's playlist plays, this screen keeps showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * A device with no TelephonyManager counts as a phone; one that reports PHONE_TYPE_NONE does
     * not, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Second step of setting a sound, after the write-settings check. The pending fields are set
     * first so the dialog and permission callbacks can read them. With storage permission granted
     * the sound is set at once; otherwise a rationale dialog or the system prompt runs, and the
     * sound is set later in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageThenSetSound(int soundType, int trackIndex) {
        this.pendingRequestType = soundType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0, which is PackageManager.PERMISSION_GRANTED, means storage writing
        // is not yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType holds the sound request code here, so the
                                // answer lands in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio99421.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        int ringtoneType;
        // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4.
        switch (soundType) {
            case STORAGE_REQUEST_RINGTONE:
                this.setItemAsSound(trackIndex, 1);
                break;
            case STORAGE_REQUEST_NOTIFICATION:
                ringtoneType = 2;
                this.setItemAsSound(trackIndex, ringtoneType);
                break;
            case STORAGE_REQUEST_ALARM:
                ringtoneType = 4;
                this.setItemAsSound(trackIndex, ringtoneType);
                break;
            default:
                break;
        }

        // Cleared here only on the immediate path; the deferred paths clear the fields in their
        // own callbacks.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh action as the progress indicator. If the options menu is not built yet,
     * startProgressWhenReady is set so onCreateOptionsMenu expands it once the item exists.
     */
    private void showRefreshing() {
        boolean waitForMenu;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }

        this.startProgressWhenReady = waitForMenu;
    }

    /**
     * Collapses the refresh action and cancels any deferred start.
     */
    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; 86400000 ms, as passed by onCreate and onRestart, is 24 hours.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.LOAD", null, this, Radio99421_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99421_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Completes a live-stream lookup: the task fields are cleared at once, and the dialog swap is
     * posted to the handler. The spinner dialog is removed before the details dialog is shown,
     * with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the details fields for a live stream. Only a result other than the TrackInfo2.empty()
     * instance adds the stream's song title and status lines; artist, album and year are always
     * cleared so their dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastText;
        if (result != null && result != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            // Example: item title Station and song Tune give "Station", two line separators, then
            // "Tune"; an empty song title leaves just "Station".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Sets the shuffle mode on both the screen's playlist and the service's, which may be the same
     * object, and stores it under PLAYLIST_MODE for getShuffleMode. commit writes synchronously
     * before the toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the playlist field is
     * set, and REPEAT_MODE is stored for the playlist manager receiver to reapply after a load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * True only when the cache service is bound, a file name is known and the file exists at the
     * path the service resolves.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null address is never new; any other address counts as new unless it equals the last
     * failed status page.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings: it asks for
     * confirmation and opens the system write-settings screen. The request resumes in
     * onActivityResult under SETTINGS_REQUEST_CODE; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Prepares a newly loaded playlist before it replaces the one on screen. If the service's
     * playlist no longer matches the old one but is the same as the new one, the service's current
     * position is carried over; if it is neither, nothing changes and the method returns.
     * Otherwise the service's playback state is copied onto the new playlist and the service is
     * given it. Without a service or a new playlist nothing happens.
     */
    private void alignPlaylists(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. Example: index 2 holds a different item and the
                    // current item sits at 5 in the new list, so 5 is used.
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
                    // An index of -1 or out of range leaves the new playlist's own position
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service holds no playlist, which hands the new one over
            // without copying any state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Sends one track to SetRingtoneService for the given ringtone type after checking, in order:
     * external storage mounted, a playlist present, a valid track, not a live stream, and for
     * ringtones a phone device. Each failed check shows a long toast instead; the outcome returns
     * as a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and caches it; while the layout lacks it, the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays one track through the service: the playlist's index is set first, the item is read
     * back through the adapter, and the playlist is handed to the service with the track index in
     * the play intent. If the service is not bound, it is bound with the same intent and the UI
     * refreshes on connect. With no item or no service, only the playlist's index moves.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi look it up again and set the
            // new track's title, since it only sets the title when no view is cached.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state keeps the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * "Radio" lower-cased gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * built with the key, the shuffle mode, OFF repeat and this class name as id is placed in the
     * manager first; the intent then passes the track array ids and asks for a save after
     * expanding. PLAYLIST_EXPANDED or ERROR answers, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio99421_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio99421/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio99421_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99421_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99421_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99421_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99421_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99421_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }

    /**
     * Binds the playlist to the list, creating the adapter once and afterwards only swapping its
     * playlist, then restores the saved scroll position. With a service connected, a pending
     * auto-play runs by the same rules as in playerConnection; without one the flags wait for the
     * connection.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio99421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean playlistIsPlaying;
            if (this.autoPlayTrack >= 0) {
                playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // No auto-play pending: return without touching the flags.
                if (!this.autoPlayOnStart) {
                    return;
                }

                playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrack(0);
                }
            }

            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position uses the
     * per-activity preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without it the mode comes from the screen's playlist, then from
     * the service, then defaults to SEQUENTIAL. valueOf throws if the stored name is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the listIndex saved by saveScrollPosition, or to the top when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, together with the playlist's
     * playback state and current track.
     */
    private void saveScrollPosition() {
        if (this.layoutManager == null) {
            return;
        }

        int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Leaves the time visible so stopping during a hidden tick does not leave it blank.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings permission to ask for, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the bar and the time back to the start after a stop.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Refreshes the controls from the service, but only when it is on this playlist. An active
     * service sets the time and, while playing, schedules progressUpdater; an inactive one shows
     * 0:00. The title is set only when no title view is cached yet.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist, so it is set before
     * the save intent starts; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.action.SAVE", null, this, Radio99421_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99421_playlist.json");
        Radio99421_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. The menu item id is the track index and the group
     * id picks the action onContextItemSelected performs: 6 details, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. The ringtone entry also needs a phone device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the pending request moves on
     * to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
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
     * Dispatches the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this playlist to the service and resumes at its current index, or at 0
            // without a playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // With this playlist playing, previous and next go through the service; otherwise only
            // the list's position moves and the rows are redrawn, with nothing played.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
            // as if OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Performs a context action on the track whose index is the item id, chosen by group id.
     * Groups 1 to 4 and 6 are the ones onCreateItemContextMenu adds; unknown groups and an item id
     * of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Details: the item is stored and the spinner dialog shown; onPrepareDialog starts the
        // lookup from trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackAnalytics = false;
        // Setting a sound is a chain: write-settings permission, then storage permission, then
        // setItemAsSound; each step may pause for the user and resume from a callback.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetSound(STORAGE_REQUEST_RINGTONE, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(STORAGE_REQUEST_RINGTONE, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetSound(STORAGE_REQUEST_NOTIFICATION, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(STORAGE_REQUEST_NOTIFICATION, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetSound(STORAGE_REQUEST_ALARM, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(STORAGE_REQUEST_ALARM, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            // An empty text falls back to the listening_to phrase with the accent
                            // colour's label.
                            String nowPlayingText = this.buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                            }
                            sharingIntent = new Intent("android.intent.action.SEND");
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        this.startActivity(sharingIntent);
                    }
                }
                break;
            // Download then play: a play intent for the service is wrapped in a PendingIntent with
            // a fresh IdGenerator request code, so it does not match an earlier one, and travels
            // with the download. A second PendingIntent carries a playlist load intent. The
            // download goes to the bound cache service directly, or through a DOWNLOAD intent when
            // it is not bound.
            case 11:
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(itemId);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99421_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio99421_PlaylistManager.createLoadIntent(this, "Radio99421_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(clickedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            trackAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for downloadable non-live items, with the same bound-or-intent choice
            // as above and no autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.download(selected.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                trackAnalytics = true;
                break;
            // Pause and stop act only on this playlist's current track, so the entry on any other
            // row does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Playback of the current track is stopped first; in both branches the cache entry's
            // size is reset to 0 and the rows redrawn. Without a bound cache service a track that
            // is not current is left as is.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updateListAdapter = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        updateListAdapter = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        updateListAdapter = true;
                    }
                    if (updateListAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteDownloadedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (trackAnalytics) {
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the controls into the stub, wires the buttons and list,
     * restores dialog and title state, and reads the auto-play extras. When the manager is not
     * already loading, an expandable playlist is requested from it and any other playlist is built
     * straight from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio99421_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a restored trackInfoItem means a lookup was in
        // progress, which counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from a notification.
        this.autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // The max age passed to the load is 24 hours normally and 0 while track details are shown
        // or pending.
        if (!Radio99421_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99421_track_types, R.array.Radio99421_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio99421/radio_playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio99421_track_files, R.array.Radio99421_track_titles,
                        R.array.Radio99421_track_descriptions, R.array.Radio99421_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy: after recreation the saved flags stand, and on a fresh
            // start they are computed here. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99421_track_types, R.array.Radio99421_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio99421_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the theme's text colour until a toolbar swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The details dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and closing it either way clears showingTrackInfo. When a
     * lookup is running, cancelling the spinner cancels it, clears its fields and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio99421.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio99421.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio99421.this.infoTask != null) {
                            Radio99421.this.infoTask.cancel(true);
                            Radio99421.this.infoTask = null;
                            Radio99421.this.trackInfoItem = null;
                            Radio99421.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action when enabled, and keeps the refresh item
     * only when a refresh action is needed; a spinner start that was waiting for the menu runs
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshing();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and rebuilds the playlist, the
     * repeat entries need a playlist, and share builds its text from the service when it is
     * active, otherwise from the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Example: service text Song and a shareable current item give the listening_to
                // phrase for Song, a space and the item's URI; a text equal to no_track is left
                // out.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AccentColors.getLabel(this, this.accentColor)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle entries return false, so the superclass also gets the item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it shows. The details dialog gets its texts, and the spinner
     * dialog starts the lookup for trackInfoItem, so a spinner restored after recreation starts
     * the lookup again.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section's heading, line and text are shown together, or all hidden with GONE
        // when the value is empty.
        if (dialogId == DIALOG_INFO) {
            // Sections are filled only while the details are meant to be shown and the view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistTextHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistHorizontalLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistHorizontalLine != null) {
                        artistHorizontalLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.GONE);
                    }

                    if (artistHorizontalLine != null) {
                        artistHorizontalLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumTextHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontalLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.GONE);
                    }

                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearTextHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearHorizontalLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.GONE);
                    }

                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastTextHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHorizontalLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionTextHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionHorizontalLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the saved offset is applied after the new text is laid
                            // out.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Radio99421.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.GONE);
                    }

                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Lookup choice: a live stream's status page unless it already failed, an asset's tags
            // read from its file descriptor, or a remote file read by RemoteInfoTask. Without an
            // item the spinner closes with a no-info toast.
            AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (this.isNewHtml(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        TrackResolveListener resolveListener = new TrackResolveListener(infoItem);
                        StreamMetadataTask htmlLoader = new StreamMetadataTask(resolveListener);
                        this.infoTask = htmlLoader;
                        htmlLoader.execute(new String[]{infoItem.uri});
                        return;
                    }
                    // A status page that failed before is not fetched again; the dialog opens with
                    // the item's own details.
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = infoItem;
                TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask fetchTask = new AssetInfoTask(callback);
                    this.infoTask = fetchTask;
                    try {
                        String fileName = infoItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the file name, e.g. folder
                        // music and file a.mp3 give music/a.mp3; an empty or missing folder uses
                        // the name alone.
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                        fetchTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new FetchTaskError(infoItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask shoutcastTask = new RemoteInfoTask(callback);
                this.infoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{infoItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new ClearInfoRunnable());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage prompt. The request code picks the ringtone type as in
     * requestStorageThenSetSound, and the sound is set only when the first result is 0,
     * PackageManager.PERMISSION_GRANTED. The pending fields are cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        int trackIndex;

        switch (requestCode) {
            case STORAGE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 1;
                    this.setItemAsSound(trackIndex, ringtoneType);
                }
                break;
            case STORAGE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 2;
                    this.setItemAsSound(trackIndex, ringtoneType);
                }
                break;
            case STORAGE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 4;
                    this.setItemAsSound(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist refreshes ads and resyncs with
     * the manager: after an expansion the playlist is expanded again, after a save it is loaded
     * with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is keeping state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and details dialog state, reading the dialog's live scroll offset when it
     * is open, plus the refresh flags and title text that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is live or requested, binds the
     * cache service, and registers the three receivers on the local broadcast manager. Each step
     * is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent, so a repeated onStart does not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99421.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from any service reference kept from before; the connection
        // callback refreshes them again once bound.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, stops blinking, unbinds both services, unregisters the receivers, drops
     * cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio99421_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Stop blinking; the connection made in onStart starts it again while paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // A bind still in flight is unbound as well, so onStart binds again.
        if (this.serviceBound || bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup reads them from the current layout.
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshing();
    }

    /**
     * Applies the toolbar swatch: a background other than -1 colours the controls bar, and the
     * text colour goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        if (swatchBackgroundColor != -1) {
            this.iconColor = swatchBackgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.iconColor);
            }
        }

        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives the stream metadata fetched from the live stream's status page.
    private final class TrackResolveListener implements TrackInfoTask.Listener {
        /**
         * The item being looked up, kept so the result is shown with its title and description.
         */
        private final AudioItem item;

        TrackResolveListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Both outcomes open the details dialog; a failure shows it with the item's own details
         * only.
         */
        @Override
        public void onTrackInfoReady(TrackInfo2 result) {
            showTrackInfo(item, result);
        }

        @Override
        public void onError(String html) {
            // remember the address so the status page is not requested again
            lastBadHtml = item.uri;
            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    // Receives the tag information read from an asset or a remote file.
    private final class TrackInfoCallbackImpl implements TrackInfoTaskCallback {
        private final AudioItem item;

        TrackInfoCallbackImpl(AudioItem item) {
            this.item = item;
        }

        /**
         * Artist, album and year each fill a dialog section, and an empty or null value hides that
         * section.
         */
        @Override
        public void onComplete(final String artist, final String album, final String year, final String html) {
            // The fields are cleared before the UI work is posted to the handler. The lookups read no
            // title tag, so the item title is shown.
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_INFO);
                    }
                });
            }
        }

        /**
         * A failed tag lookup clears the lookup fields and posts the no-info toast.
         */
        @Override
        public void onError(String html) {
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new FetchTaskError(item));
            }
        }
    }

    /**
     * Closes the spinner and reports that the track has no info. trackInfoItem is cleared only
     * when it still refers to this item's URI, compared ignoring case, so a newer lookup stays
     * recorded.
     */
    private final class FetchTaskError implements Runnable {
        private final AudioItem audio;

        FetchTaskError(AudioItem audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            if (trackInfoItem != null && trackInfoItem.uri.equalsIgnoreCase(this.audio.uri)) {
                trackInfoItem = null;
            }
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Radio99421.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the spinner with the no-info toast when there was no item to look up.
     */
    private final class ClearInfoRunnable implements Runnable {
        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Radio99421.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
        }
    }
}
