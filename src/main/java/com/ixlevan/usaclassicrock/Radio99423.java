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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter listeners;
 * refreshList passes this activity to the adapter in all three roles, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu.
 */
public class Radio99423 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult only acts when it sees this code back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * is shown first, its prepare step starts the metadata fetch, and showTrackInfo later removes
     * it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type passed to the audio service for radio playback.
    private static final int PLAYER_TYPE_RADIO = 3;

    // Group ids of the track context menu items.
    private static final class ContextMenuGroup {
        /**
         * onContextItemSelected switches on these values as menu group ids, while each entry's
         * item id holds the track position; only TRACK_INFO, RINGTONE, NOTIFICATION_SOUND,
         * ALARM_SOUND and SHARE entries are added by onCreateItemContextMenu.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_FILE = 11;
        static final int QUEUE_TO_DOWNLOAD = 12;
        static final int STOP_DOWNLOAD = 13;
        static final int SEEK_TO_STREAM_TRACK = 14;
        static final int SEEK_TO_CACHED_TRACK = 15;
        static final int PAUSE_STREAM = 16;
        static final int STOP_STREAM = 17;
        static final int STOP_AND_FORGET = 18;
        static final int REMOVE_FROM_CACHE = 19;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded
     * playlist, so other code must not keep its own reference to an older instance.
     */
    private Playlist playlist;
    private AudioCacheBinding cacheBinding;

    /**
     * Each value is used three ways: as permissionRequestType, as the runtime permission request
     * code, and as the case label in onRequestPermissionsResult, which is how a granted permission
     * is mapped back to the kind of sound to set.
     */
    private static final int PLAYLIST_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PLAYLIST_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Both hold -1 while no ringtone request is waiting; they are set together before asking for a
     * permission and reset together once the request is answered, refused or cancelled.
     */
    private int permissionRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * True when the track list must be fetched by the playlist manager rather than read straight
     * from resources; it picks the load, save and restart paths and is kept across recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set from the return value of bindService and again when the connection arrives; false also
     * after onStop, so the next onStart binds again.
     */
    private boolean cacheServiceBound;

    /**
     * True only for a fresh launch that did not come from a notification; it is consumed once, by
     * refreshList or by onServiceConnected, so rotating the screen never restarts playback.
     */
    private boolean autoPlayPending;

    /**
     * The last text put on the title bar through setTrackTitle; it is saved across recreation and
     * compared against the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;

    private boolean resumeFromConfigChange;

    /**
     * Given as the key to PlaylistExpander on both build paths, in onCreate and in expandPlaylist.
     */
    private static final String folderName = "Radio99423/radio_playlist_5";

    /*
        The name of the file the playlist is saved to and loaded from.
    */
    private static final String playlistFilename = "Radio99423_playlist.json";

    /*
        The resource IDs of the track arrays, defined in res/arrays.xml.
    */
    private static final int TRACK_FILES_RES_ID =      R.array.Radio99423_track_files;
    private static final int TRACK_TITLES_RES_ID =     R.array.Radio99423_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Radio99423_track_descriptions;
    /**
     * Playlist.isExpandable reads this types array together with the files array to decide whether
     * the list must be fetched.
     */
    private static final int TRACK_TYPES_RES_ID =      R.array.Radio99423_track_types;

    /**
     * Row layout handed to PlaylistAdapter when refreshList creates it.
     */
    private static final int STD_ITEM_LAYOUT = R.layout.audio_list_row_radio99423;

    /**
     * Registered in onStart only when null and unregistered and set back to null in onStop, so
     * null means "not registered".
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * -1 means unset; onCreate replaces it with AccentColors.getDefault, and the share actions use
     * its label as fallback text when no track text can be built.
     */
    int accentColor = -1;
    private int toolbarColor;

    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /**
     * Obtained first in onCreate because onStart registers all three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected; it is not cleared on disconnect or in onStop,
     * only in onDestroy, so it may still refer to the service from an earlier binding while a new
     * bind is pending.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * At most one reconciliation task is kept; startCacheUpdate cancels the previous one and
     * onStop cancels the current one.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The inflated track-info layout from onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog. showTrackInfo fills them on the main
     * thread, onPrepareDialog copies them into the views, and they are saved and restored with the
     * instance state so a recreated activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means the progress dialog is in use. It
     * is saved as a parcelable under "GettingTrackInfo", and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back as the empty TrackInfo2; isNewHtml
     * compares against it so the same stream is not fetched again straight away.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item has been
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate restores it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Views of the control bar, looked up lazily and cached; onStop clears trackTitleView and
     * seekBar so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBindRequested stops a second bindService call while a connection is still pending;
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both adding the matching context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean showTimeOnBlink = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the main thread
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent; when set it takes priority over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; later
            // steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known, since broadcasts
            // only report later changes.
            updateNowPlayingUi();
            // onStop stops the blinker, so a rebind onto a paused service of this playlist starts
            // it again here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state, and the
            // adapter is pointed at it. If the service has no playlist or an empty one, ours is
            // handed over. If it holds a different non-empty playlist, neither side is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }

                // As in refreshList, autoplay starts only when the service is stopped or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over autoPlayPending; both are cleared even when
                // canAutoPlay is false, so refreshList cannot start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launches start the first track, but only under the same canAutoPlay rule,
                // so music already playing from this playlist keeps going.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so calls guarded by a
            // null check may still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache to the shared "audio_cache.dat" file and then merges this
            // screen's own cache file; startCacheUpdate runs last so the task sees the merged
            // entries and a non-null audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99423_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding is dropped together with the flag so nothing keeps using a disconnected
            // cache.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; callers that stop the
            // blinker also set the view back to VISIBLE, because the last tick may have left it
            // hidden.
            if (timeCurrentView != null) {
                if (showTimeOnBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                showTimeOnBlink = !showTimeOnBlink;
            }
        }
    });

    /**
     * Builds the screen in a fixed order: controls and list first, then restored state, then the
     * playlist, because loadPlaylist and refreshList both need the list views, and the choice of
     * load age depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set when a track-info dialog or fetch is being restored; it makes an expandable playlist
        // load with max age 0.
        boolean restoringTrackInfo = false;
        setToolbarTitle(R.string.Radio99423_activity_title);

        //
        // Inflate the audio controls.
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the stub for the radio control layout; NO_ID keeps the ids defined inside that
        // layout so the findViewById calls below can find play, pause and stop.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached and wired only if found, so a layout without
        // one of them still works.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list is required: recyclerView is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Initialize the accent color.
        //
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }

        // Restores the track-info text, dialog flags and refresh state written by
        // onSaveInstanceState; keys must match that method exactly.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;

            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pending item means a fetch was in progress when the activity was
            // destroyed; it counts as restoring track info.
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Puts the saved status back on the title bar before the service connects and sends
            // fresh text.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Both extras are read only from the launching intent; without an intent, autoplay index
        // stays -1 and the launch counts as not from a notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start gives savedInstanceState null and fromNotification false, so
        // true; a rotation or a tap on the playback notification gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no second load is started; expandability is only
        // worked out on first creation, and the refresh progress is shown again if an expansion is
        // still running.
        if (Radio99423_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Radio99423_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {
            // With no load in progress, the playlist is either fetched through the manager or
            // built here from resources.
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);

            if (playlistExpandable) {
                // Fetch the playlist in the background if it hasn't been fetched lately.
                needRefreshAction = true;
                // A max age of 0 instead of 86400000 ms (one day) is passed whenever a track-info
                // dialog is being shown or restored.
                long maxAgeMillis = (restoringTrackInfo || showingTrackInfo ? 0 : 86400000L);
                loadPlaylist(maxAgeMillis);

            } else {
                // A fixed playlist is built straight from the four resource arrays with repeat off
                // and the saved shuffle mode, and refreshList shows it at once without waiting for
                // a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = folderName;
                expander = expander.fromResources(
                        this,
                        TRACK_FILES_RES_ID,
                        TRACK_TITLES_RES_ID,
                        TRACK_DESCRIPTIONS_RES_ID,
                        TRACK_TYPES_RES_ID);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no palette swatch colour is known yet, so the text colour comes from the
        // toolbar theme attribute.
        applyToolbarTheme(-1);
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
        // Asks the shared checker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99423_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int hexColor, int swatchTextColor) {
        // -1 means the swatch gave no colour; the control bar background then keeps its colour,
        // but the text tint is still reapplied.
        if (hexColor != -1) {
            toolbarColor = hexColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    // The toolbar and tintable buttons need to get their colors from the toolbar theme when it's defined
    private int textColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * With -1 the text colour is read from the toolbar theme when the attribute resolves; if it
     * does not resolve, textColor keeps its previous value. SRC_IN tinting keeps each icon's shape
     * and replaces its colour, so play, pause and stop all take the text colour.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = swatchTextColor;
            }
        }
        else {
            textColor = swatchTextColor;
        }

        toolbarAccentColor = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The write-settings screen is judged by asking canWriteSettings again, not by resultCode.
     * When permission is now granted and a request is waiting, setRingtoneOrSound resumes it with
     * the stored type and index; when it is still refused, the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneOrSound(permissionRequestType, pendingItemIndex);
                }
            }
            else {
                permissionRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's playlist to the service, even if the
                    // service was playing another one, and starts at the playlist's current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(playIntent);

                    Radio99423.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service class as intents; with no bound service the tap
                // does nothing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // If the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service skips when it owns this playlist, otherwise
                // only the local cursor advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is turned into SEQUENTIAL, and SEQUENTIAL becomes
                // SHUFFLE, each with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, while onPrepareDialog
     * runs on every show; this is why the info layout is stored in trackInfoView for the prepare
     * step to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;

                //
                // Use the Builder class for convenient dialog construction
                //
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(layout)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               // Clearing the flag on OK or cancel stops onSaveInstanceState from
                               // saving the dialog as open.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       });

                //
                // Create the AlertDialog object and return it
                //
                dialog = builder.create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and drops the pending
                        // item; removeDialog discards the dialog so the next request builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section below (artist, album, year, the stream status block and description) has a
        // heading, a divider line and a text view that are shown together when the matching field
        // is non-empty and hidden together otherwise; only the title always shows, with a fallback
        // string when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                // Every view lookup is null-checked, so a layout that lacks a heading or line
                // still shows the rest.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description text; trackInfoScrollY comes from saved state or is 0 after
                        // showTrackInfo.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so showDialog with a pending
            // item both shows progress and begins the work.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried with StreamMetadataTask, unless this uri is the one
                // that last came back empty, in which case the empty info is shown at once without
                // a request.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                // The response is parsed into TrackInfo2; artist, album and year
                                // are not used on this path.
                                showTrackInfo(item, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html) {
                                // No track info: the item is shown alone.
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(callback);

                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // File tracks read their tags through a TrackInfoCallback; assets and remote
                    // files differ only in the task and its input.
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // Null tags (no track info) show the item alone.
                            showTrackInfo(item, null, tags);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open the asset "music/a.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog still opens, showing only the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the removal is posted so it runs
                // after the current prepare call returns.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is pinned to the action bar with its icon; otherwise it is taken out
        // of the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    //
                    // Load the icon.
                    //
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh can be offered; a progress request made
        // before the menu existed is applied now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch so its callback does not post dialog work to a destroyed
        // activity; service unbinding has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast on this screen.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // The shuffle items leave processed false, so super.onOptionsItemSelected also
            // receives them; the null message means no toast.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Each repeat item is handled only when a playlist exists; without one it falls
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveListState();
                expandPlaylist();

                Radio99423.getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // With an active service, the share text is its now-playing text wrapped in
                // listening_to, unless that text equals no_track, followed by a space and the uri
                // when the current item is shareable. Otherwise it is built from the playlist's
                // current item, and if both give nothing the accent colour label is used.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        String noTrackStr = getString(R.string.no_track);
                        if (!nowPlayingText.equals(noTrackStr)) {
                            nowPlaying = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }

                            nowPlaying = nowPlaying + audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    String colorDesc = AccentColors.getLabel(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, colorDesc);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }

        // Unhandled items and the shuffle items go on to the superclass.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and playback state each time the screen leaves the
        // foreground.
        saveListState();
        resumeFromConfigChange = false;
    }

    /*
        Called before the options menu is displayed.
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status a load accepting files up to one day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio99423_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        resumeFromConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is only written when a fetch is in progress, so onCreate reads null
        // otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no value
        // is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Restoring this flag lets onCreate skip calling Playlist.isExpandable again while a load
        // is running.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // get preference for audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Connect to the audio service if it's not already bound
        //
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through the local broadcast manager, so they only hear broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When audioService still holds the service from an earlier binding, this updates the
        // controls before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio99423_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The task reads activity fields from a worker thread, so it is cancelled before the
        // services are unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unbinding also when only a request is pending cancels a bind that has not connected yet;
        // both flags are reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // updateNowPlayingUi only rewrites the title while trackTitleView is null, so clearing it
        // here makes the next update refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress; onCreateOptionsMenu shows it again if needed.
        hideRefreshAction();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        Radio99423.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. Every entry uses the action as group id and the
        // position as item id, which is how onContextItemSelected recovers both.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroup.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs telephony, as in setRingtoneFromList.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(ContextMenuGroup.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(ContextMenuGroup.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ContextMenuGroup.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(ContextMenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position; -1 means the entry did not come from a track row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case ContextMenuGroup.RINGTONE: {
                // Each ringtone-type case checks its flag again, then either acts now or first
                // asks for the write-settings permission, which stores the type and index for
                // onActivityResult to resume.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(PLAYLIST_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case ContextMenuGroup.NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(PLAYLIST_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case ContextMenuGroup.ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(PLAYLIST_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case ContextMenuGroup.SHARE: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    Integer errorMessageId = null;

                    // Per-track share builds text from the chosen row's item, not from what is
                    // currently playing, and falls back to the accent colour label when that text
                    // is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String colorDesc = AccentColors.getLabel(this, accentColor);
                                nowPlaying = getString(R.string.listening_to, colorDesc);
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != null) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case ContextMenuGroup.TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Storing the item first matters: onPrepareDialog reads pendingTrackItem
                        // to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case ContextMenuGroup.DOWNLOAD_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams cannot be downloaded, so only file items go on.
                        if (!audioItem.type.isLiveStream()) {
                            // Builds a PLAY intent for the cache service to fire after the
                            // download, carrying the track index, playlist id, manager action
                            // prefix, title and a PendingIntent for the manager's load intent. Two
                            // separate IdGenerator values are used as request codes because
                            // PendingIntents whose intents differ only in extras match when the
                            // request code is also the same.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = this.playlist;
                            String itemName = audioItem.title;

                            Intent afterIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null,
                                    this, AudioService.class);
                            afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                            afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (currentPlaylist != null) {
                                afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99423_PlaylistManager.getActionPrefix());
                            if (itemName != null && !itemName.isEmpty()) {
                                afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", itemName);
                            }
                            Intent loadIntent = Radio99423_PlaylistManager.createLoadIntent(this, playlistFilename);
                            afterIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestId,
                                            afterIntent,
                                            0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to the cache service as a DOWNLOAD intent with
                                // autoplay on and the pending PLAY intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);

                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                Radio99423.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case ContextMenuGroup.QUEUE_TO_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Queueing is the same download without a follow-up PLAY; the fallback
                            // intent sets AUTOPLAY to false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case ContextMenuGroup.STOP_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case ContextMenuGroup.PAUSE_STREAM: {
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the entry's
                    // row is its current track; otherwise no intent is sent.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (validIndex) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            case ContextMenuGroup.STOP_STREAM: {
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (validIndex) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            }
            case ContextMenuGroup.STOP_AND_FORGET: {
                if (audioService != null && playlist != null) {
                    // For the current track of this playlist, playback is stopped and the item's
                    // cache size reset to 0; for any other row only the cache size is reset, which
                    // needs the cache service. The list is redrawn in both cases.
                    boolean validIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (validIndex) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        // refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                        // refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ContextMenuGroup.REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownloadedFile(audioItem.uri);

                        } else {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Both seek entries start playback of the chosen row through playTrack.
            case ContextMenuGroup.SEEK_TO_STREAM_TRACK:
            case ContextMenuGroup.SEEK_TO_CACHED_TRACK: {
                playTrack(trackIndex);

                Radio99423.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed; only the default case and item id -1
        // go to the superclass.
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist, so another screen's playback never changes this bar.
            if (isPlayingThisPlaylist() == false) return;

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                // The STATE extra must hold a PlaybackState constant name, since valueOf accepts
                // nothing else; the PLAYER_TYPE extra is read but not used.
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            // While preparing, the title shows the service's text, the pause
                            // button shows, blinking stops and progress resets to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        // Pause shows the play button and starts blinking the frozen time.
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here if not cached, then reset together with
                        // the time text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows no_track, so a
                        // finished track's name does not linger.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows and re-runs the cache update so each row's
                // cache state matches the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheUpdate();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position updates the seek bar when present and the time text in
                    // both cases.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the bar shows
                // something other than no_track, the new text is dropped and the title cleared,
                // matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title text; a missing message leaves the title as it is.
                    setTrackTitle(errorMessage);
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

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service is left alone when there is none, or when it holds a playlist that is
            // not the same as ours; only otherwise is it handed the new playlist.
            boolean updateServicePlaylist = true;

            if ("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = false;
                }

                // The loaded playlist brings its own modes, so the saved REPEAT_MODE (OFF by
                // default) and shuffle mode are applied on top of it. getPlaylistMode is called
                // before the swap, so without a saved preference it takes the old playlist's
                // shuffle mode.
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = null;
                loadedPlaylist = Radio99423_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // syncServicePlaylist keeps the service's current track, refreshList shows the
                    // rows and may autoplay, and savePlaylist writes the loaded playlist back to
                    // the file.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlayingUi();

                    // A rebind onto a paused service gets its blinking restarted, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to fetching the playlist afresh.
                expandPlaylist();

            } else if ("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = null;
                expandedPlaylist = Radio99423_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Same sequence as a load, without saving here, since expandPlaylist already
                    // asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The refresh progress is hidden even when no expanded playlist is available.
                hideRefreshAction();

            } else if ("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING hides the
                // refresh progress.
                String statusStr = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the refreshed playlist to the audio service, keeping its current track when it is the same playlist.
    private void syncServicePlaylist(Playlist refreshedPlaylist) {
        // Both callers assign the refreshed playlist to this.playlist before calling, so the
        // matches test compares the service's playlist against the refreshed one. A service with
        // no playlist simply receives the refreshed one; a matching one only passes on its
        // playback state.
        if (audioService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor isSameAs the refreshed one
                    // belongs to something else, so nothing is changed.
                    if (!servicePlaylist.isSameAs(refreshedPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item is still the service's current
                    // item; otherwise the current item is looked up in the refreshed list, first
                    // as an item and then by uri. Example: the service says index 3, but its
                    // current track now sits at index 5 in the refreshed list, so 5 is chosen.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = refreshedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = refreshedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one past the refreshed list's end leaves the refreshed
                    // list's own current index unchanged.
                    if (refreshedPlaylist.isValidIndex(currentTrack)) {
                        refreshedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                refreshedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, then restores the saved
     * scroll position. Autoplay runs only once both playlist and service exist; otherwise the
     * flags are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, STD_ITEM_LAYOUT));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) return;

        // Example: autoPlayTrackIndex 2 with a stopped service plays track 2; with the service
        // paused on this same playlist nothing plays, but the index is still cleared so the
        // attempt is not repeated.
        if (autoPlayTrackIndex < 0) {
            if (!autoPlayPending) return;

            boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistSame)) {
                playTrack(0);
            }
        } else {
            boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistSame)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        autoPlayPending = false;
    }

    /**
     * The manager's current playlist is set to one built without fromResources, carrying only key,
     * source, modes and id; the manager gets the resource ids and filename, is asked to save after
     * expanding, and reports back with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99423_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = folderName;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio99423_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager reads the saved playlist file subject to the given max age;
     * PlaylistManagerReceiver handles both the LOADED and the NOT_LOADED answer.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.action.LOAD", null,
                this, Radio99423_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99423.PlaylistManager.action.SAVE", null, this,
                Radio99423_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", playlistFilename);
        // The manager saves whatever playlist it holds as current, so ours is set there before the
        // SAVE intent is sent.
        Radio99423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        // The saved first row defaults to 0 when nothing was stored.
        int scrollToIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollToIndex);
        }
    }

    private void saveListState() {
        if (layoutManager == null) return;
        // -1 (no row fully visible) is stored as 0; the playback state name and current index are
        // saved alongside, and commit writes synchronously.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", firstVisible);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // The same listener serves both buttons; it tells them apart through the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        // The type and index are stored first because the answer arrives later, in
        // onActivityResult, after the system settings screen closes.
        permissionRequestType = requestType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveHandler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(message, positiveHandler, cancelHandler);
    }

    private void setRingtoneOrSound(int requestType, int itemIndex) {
        // Stored so that onRequestPermissionsResult, which gets only the request code, knows which
        // row to use.
        permissionRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests an explanation, a confirm dialog comes first and OK then
            // asks for the permission; either way the request code is the request type, so the
            // result can be mapped back to the kind of sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveHandler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        int requestCode = permissionRequestType;
                                        ActivityCompat.requestPermissions(Radio99423.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(message, positiveHandler, cancelHandler);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // With storage permission already granted, the request type picks the RingtoneManager
            // type and the waiting state is cleared straight away.
            switch (requestType) {
            case PLAYLIST_PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PLAYLIST_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PLAYLIST_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
         // A granted first result sets the stored row as the chosen sound; the waiting state is
         // cleared afterwards for every request code, including ones passed on to the superclass.
         switch (requestType) {
             case PLAYLIST_PERMISSIONS_REQUEST_SET_RINGTONE: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     setRingtoneFromList(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                 }
                 break;
             }
             case PLAYLIST_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     setRingtoneFromList(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;
             }
             case PLAYLIST_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     setRingtoneFromList(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                 }
                 break;
             }
             default: {
                 super.onRequestPermissionsResult(requestType, permissions, grantResults);
             }
        }

        permissionRequestType = -1;
        pendingItemIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without it.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android M there was no separate write-settings permission, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for a ringtone; the first failure's message is shown as a toast. On success the
     * item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromList(int position, int ringtoneType) {
        boolean canProceed = true;
        String errorMessage = null;

        if (!isExternalStorageMounted()) {
            canProceed = false;
            Object[] args = new Object[1];
            args[0] = getRingtoneTypeName(ringtoneType);
            errorMessage = getString(R.string.unable_to_set_no_external_storage, args);
        }

        if (canProceed) {
            AudioItem item = null;

            if (playlist == null) {
                canProceed = false;
                errorMessage = getString(R.string.error_no_playlist);

            } else {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    canProceed = false;
                    errorMessage = getString(R.string.error_could_not_get_selected_item);

                } else if (item.type.isLiveStream()) {
                    canProceed = false;
                    Object[] args = new Object[1];
                    args[0] = getRingtoneTypeName(ringtoneType);
                    errorMessage = getString(R.string.unable_to_set_live_stream, args);

                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    canProceed = false;
                    errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                }
            }

            if (canProceed) {
                Intent startIntent = new Intent(this, SetRingtoneService.class);
                startIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                startIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(startIntent);
                return;
            }
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type other than the three RingtoneManager types; every caller here passes one
     * of those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        String name = "Radio".toLowerCase();
        return name + "_" + "event";
    }

    private boolean isNewHtml(String uri) {
        // A null uri never counts as new, so a stream item without a uri shows its empty info
        // without a request.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean fileExists(String path) {
        // A false result comes back when the cache service is unbound or the name is null or
        // empty; otherwise the file is checked at the path the cache service resolves.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // A new update replaces one still running, which is cancelled between items.
    private void startCacheUpdate() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        // The activity reference must be set before execute, because doInBackground reads the
        // playlist and services through it.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // Without file tags the artist, album and year sections stay empty.
        showTrackInfo(item, info, null);
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(AudioItem item, TrackInfo2 info, final TrackInfo tags) {
        // The fetch state is cleared at once, which may be on the thread that ran the callback;
        // the dialog work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        final AudioItem finalItem = item;
        final TrackInfo2 finalInfo = info;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    AudioItem trackItem = finalItem;
                    TrackInfo2 trackInfo = finalInfo;
                    String newLine = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by identity, so only that same instance
                    // counts as empty. With real info the title becomes the item title, two line
                    // separators and the song title, and the status block lists online state
                    // (non-zero status), listeners, peak, maximum and bitrate on separate lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        StringBuilder shoutcast = new StringBuilder();
                        String status =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast.append(status);
                        shoutcast.append(newLine);

                        String listeners =
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast.append(listeners);
                        shoutcast.append(newLine);

                        String peak =
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast.append(peak);
                        shoutcast.append(newLine);

                        String max =
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast.append(max);
                        shoutcast.append(newLine);

                        String bitrate =
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast.append(bitrate);

                        trackInfoShoutcast = shoutcast.toString();
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Tags are present only on the file path; for streams these sections become
                    // empty and are hidden by onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Remembering the uri of an empty result lets isNewHtml skip the next request
                    // for it; a null info, as after an asset error, does not set it.
                    if (trackInfo == TrackInfo2.empty()) {
                        lastBadHtml = finalItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop. A position of -1 is shown as 0:00. With a seek bar the runnable is
     * posted on the seek bar, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void playTrack(int trackIndex) {
        // The current index is set even when the service is missing, so a later play tap starts
        // from this row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter; a missing adapter or item means nothing is
        // sent.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateNowPlayingUi rewrite the title for the
            // new track.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent; the
            // connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is still saved and compared
        // later.
        this.statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private boolean isPlayingThisPlaylist() {
        // The guard used by the receiver and button updates: true only when both exist and the
        // service's playlist isSameAs ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this activity's playlist; play and pause are never
        // visible together.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing when the service is absent or busy with another playlist. An active service
        // sets the title only if the view is not cached, shows the position, and starts the
        // progress loop while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view; the flag is cleared because the request has
            // been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu isn't ready yet; show it once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1970" gives "Song (A, 1970)"; a shareable
     * item adds a space and its uri; the result is wrapped in listening_to. Without a title the
     * uri alone is used, and an item with neither gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;

                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uriStr = item.uri;
                if (uriStr != null && uriStr.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved PLAYLIST_MODE preference wins; without it the mode comes from the playlist,
        // then the service, then SEQUENTIAL. A saved value must be a ShuffleMode constant name.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on our playlist and on the service's playlist, which may be the same
        // object, then saves it so getPlaylistMode returns it next time. A null or empty message
        // shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
           showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The same preference file holds PLAYLIST_MODE and REPEAT_MODE for this screen.
        String filename = "com.ixlevan.usaclassicrock.AudioActivity";
        return getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service, the playlist and the REPEAT_MODE preference;
        // PlaylistManagerReceiver reads that preference back onto each newly loaded playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Brings the cache state of the playlist's items in line with the files on disk and the player.
    final class CacheUpdateTask extends AsyncTask {
        Radio99423 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly. The loop checks
            // isCancelled between items, so a replaced task stops early. It returns whether any
            // cache entry changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canReadFiles = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean canDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                // With a service, the current item is known only when the service holds this
                // playlist; otherwise AudioItem.empty() stands in for it in the comparisons.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry whose file is gone, or cannot be read because
                                // keep-cached is off, loses persistence; a non-persistent
                                // DOWNLOADED entry becomes persistent if its file exists, and NONE
                                // if not.
                                if (cacheItem.persistent) {
                                    if (!(canReadFiles && activity.fileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadFiles && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued file items start downloading;
                                // entries still marked PLAYING or STREAMING that are not the
                                // current track of this playlist are set to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state it is
                            // skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the persistence rules above are applied; an entry
                    // counts as changed only when one of them alters it.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (canReadFiles && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadFiles && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
