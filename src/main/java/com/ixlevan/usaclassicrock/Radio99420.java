/*
 * Shows a radio playlist in a RecyclerView with playback controls, and controls playback by
 * sending intents to a separate audio service; it never plays audio itself. The playlist is either
 * built right away from resource arrays or loaded and expanded by a playlist manager service. That
 * manager reports back through local broadcasts, which PlaylistManagerReceiver handles, while
 * AudioServiceReceiver follows playback state and CacheSyncTask brings item cache states in line
 * on a background thread. onStart binds the playback and cache services and registers three
 * receivers, and onStop saves the playlist, cancels the sync, unbinds and unregisters, so those
 * two methods must stay paired. Binding completes asynchronously, so playlist, audioService and
 * audioCacheService are null-checked wherever they are used. A per-item context menu offers track
 * info dialogs, sharing, downloads, and setting a track as a ringtone, notification or alarm sound
 * after one or two permission steps.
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

/**
 * The activity is its own click listener for the control buttons, and also the adapter's
 * item-click and context-menu listener. refreshPlaylistAdapter passes this object to
 * PlaylistAdapter for both roles, so taps on a row arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Radio99420 extends AndromoActivity
                            implements View.OnClickListener,
                                       PlaylistAdapter.ItemClickListener,
                                       PlaylistAdapter.ContextMenuListener
{
    /* ********************** CONSTANTS ********************** */

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys hold enum constant names that setShuffleMode and setRepeatMode write into the
     * getPrefs() file. Readers turn them back with valueOf, so a stored string that is not a
     * constant name would throw IllegalArgumentException rather than fall back to a default.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These ids are used with the managed-dialog calls showDialog and removeDialog. onCreateDialog
     * builds each dialog once, and onPrepareDialog fills it or starts work for it every time it is
     * shown. A removed dialog is built again from scratch on its next showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The group id of a context menu entry picks the action in onContextItemSelected. The item id
     * of every entry added in onCreateItemContextMenu is the adapter position of the row, so the
     * handler gets both the action and the row from one MenuItem.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Offsets 1 through 9 above this base select the download, play, pause, stop and delete
     * actions handled in the switch of onContextItemSelected. They are kept apart from the low
     * group numbers used for the info, sound and share entries.
     */
    private static final int MENU_GROUP_BASE = 10;

    /**
     * The value under this key is the AudioItem whose info lookup was still running when the state
     * was saved. onCreate treats the mere presence of a parcelable here as "a lookup was in
     * progress".
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastFailedUrl across recreation, so a stream whose metadata already failed is not
     * fetched again after rotation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track info dialog's ScrollView. It is written only while that dialog is
     * showing, and it defaults to 0 when read back.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult.
     * They are also kept in permissionRequestCode to remember which sound type the user asked for
     * while a permission step is pending.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen started from
     * requestWriteSettingsPermission. It is kept apart from 1–3 so onActivityResult can tell this
     * return apart from the runtime permission codes.
     */
    private static final int REQUEST_PERMISSION_SYSTEM_SETTINGS = 50;

    /**
     * Maximum age of the saved playlist file before it is reloaded (one day).
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    private static boolean enabled = true;
    /**
     * One static checker shared by every instance, used by isParentReachable to decide whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /* ********************** MEMBER VARIABLES ********************** */

    int themeColor = -1;

    /**
     * The permission request code of the currently executing permission request.
     * When no permission request is executing, the value is -1.
     */
    private int permissionRequestCode = -1;

    /**
     * The item index of the currently executing permission request.
     * When no permission request is executing, the value is -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Player type used for streaming method
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Global changing toast, to avoid rapid toasts kept queuing.
     */
    private Toast toast = null;

    /**
     * Background color of the playback controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Foreground color of the playback controls.
     */
    private int currentTextColor = 0xDFFFFFFF;

    /**
     * Secondary text color derived from the toolbar theme.
     */
    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * True if an existing service is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * True once bindService() has been called for the audio service.
     */
    private boolean serviceBinding = false;

    /**
     * True if tracks may be set as ringtones.
     */
    private boolean canSetRingtone = false;

    /**
     * True if tracks may be set as notification sounds.
     */
    private boolean canSetNotificationSound = false;

    /**
     * True if tracks may be set as alarm sounds.
     */
    private boolean canSetAlarmSound = false;

    /**
     * True if tracks may be shared from the context menu.
     */
    private boolean canShare = true;

    /**
     * True if the share action is shown in the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * True if current time text is visible.
     * Used for blink timer.
     */
    private boolean timerVisible = false;

    /**
     * Handler used to post runnables to the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the display when the activity was created.
     * One of the Surface.ROTATION_* constants.
     */
    private int displayRotation = -1;

    /**
     * Index of the first track to autoplay when launching the activity.
     * Set to -1 for no autoplay or if the track has already played.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The manager for the local broadcasts we send and receive.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The bound audio cache service, or null.
     */
    private AudioCacheService audioCacheService;

    /**
     * True while the audio cache service is bound.
     */
    private boolean cacheBound;

    /**
     * The playlist to use to play audio files.
     */
    private Playlist playlist;

    /**
     * Receiver of intents that tell us whether the ringtone was set successfully.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receiver of intents that tell us whether the playlist was loaded or saved successfully.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache synchronization task.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared when the audio cache service disconnects.
     */
    private AudioCacheBinding pendingServiceConnection;

    // track info dialog state
    private View trackInfoView;
    /**
     * Restored in onCreate and read from the live ScrollView in onSaveInstanceState.
     * onPrepareDialog applies it with a posted scrollTo. showTrackInfo and showTrackTags reset it
     * to 0, so fresh info always opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Set to true by showTrackInfo and showTrackTags, and cleared by the dialog's OK button or by
     * cancelling it. onPrepareDialog fills the info views only while it is true, and it is saved
     * so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * These strings are the content of the info dialog. onPrepareDialog hides the heading, divider
     * and text of any section whose string is null or empty, so clearing one hides its section
     * rather than leaving a blank row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup is pending: set in onContextItemSelected and cleared when a
     * result arrives, on cancel or in onDestroy. While non-null it is saved in
     * onSaveInstanceState, which is how the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it through
     * this field, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata failed. isUrlChanged compares against it, so the
     * same stream is shown without a new network fetch. It is volatile, so a value written on
     * whatever thread runs the lookup listener is seen by the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should start playing as soon as possible.
     */
    private boolean autoPlayPending;

    /**
     * Set to true in {@link #onRetainCustomNonConfigurationInstance} and
     * reset in {@link #onPause}.
     */
    private boolean retainingInstance;

    /**
     * Manages the mapping from item indexes to views.
     */
    protected RecyclerView recyclerView;

    /**
     * Lays out the items in our list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh button in the toolbar.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the refresh progress should be shown once the refresh menu item is available.
     */
    private boolean refreshInProgress;

    /**
     * True if the refresh action should be shown in the options menu.
     */
    private boolean refreshNeeded;

    /**
     * The audio playback service, connected using {@link #playbackConnection}.
     */
    private AudioService audioService;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Seekbar that shows the current position of the track.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText. The blink timer toggles its visibility, and onStop
     * and the Preparing, Stopped and Playing states set it back to VISIBLE so it is never left
     * hidden.
     */
    private TextView currentTimeView;

    /**
     * Found in onCreate and given this activity as click listener; onClick sends the service's
     * stop action for it.
     */
    private ImageButton stopButton;

    /**
     * Receive broadcast events from audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Text displaying the currently playing track title.
     */
    private TextView trackTitleView;

    /**
     * The text of the track title.
     */
    private String currentTrackTitle;

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text between visible and invisible. Paused playback starts the
        // timer from the service connection, the playlist-loaded broadcast and the Paused state;
        // the other states and onStop stop it.
        @Override
        public void run()
        {
            // The view may not have been looked up yet, because only setCurrentTimeText fetches
            // it; until then the ticks do nothing.
            if (currentTimeView != null)
            {
                // The view is shown or hidden first and the flag is flipped after, so ticks
                // alternate. For example, with the flag false the first tick hides the text and
                // sets the flag true, and the next tick shows it again.
                currentTimeView.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * Runs every second while playing and updates the time text view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and writes it to the seek bar and time text. It posts itself
        // again one second later, but only while the service reports playing, so the chain ends on
        // its own after a pause or stop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // The seek bar is cleared in onStop and looked up only in the Stopped state, so
                // this runnable must work with or without it; the else branch updates the text
                // alone.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // shows "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next run is queued on the seek bar's own handler. Views post to the main
                    // thread, so the updater always runs where touching views is allowed.
                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000); //update in a second
                    }
                }
                else
                {
                    // Same update without a seek bar: only the time text is refreshed, using the
                    // same -1 rule for "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        // currentTimeView is used here without a null check, relying on
                        // setCurrentTimeText above having looked it up.
                        currentTimeView.postDelayed(progressUpdater, 1000); //update in a second
                    }
                }
            }
        }
    };

    //region METHODS

    /**
     * Receives the binder of the audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        /**
         * Called when we bind the the audio playback service.
         * Save a reference to the service so we can talk to it.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and its reference unwrapped, so this connection
            // must only be used with the playback service. The null checks below cover a reference
            // that gives no service.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            // serviceBound lets onStop know an unbind is needed and stops onStart and playTrack
            // from binding a second time.
            serviceBound = true;

            // The controls are brought up to date before any playlist is handed over, so the
            // screen reflects whatever the service is already doing.
            updatePlaybackUi();

            // blink the time display if this playlist is paused
            if (audioService != null)
            {
                // The time text blinks only when the service is paused on this activity's
                // playlist; a pause on another playlist leaves this screen alone.
                if (isPlaybackForThisPlaylist() == true)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            /*  Take over the playlist from the audio service
                if it's the same one.
            */
            if (playlist != null && audioService != null)
            {
                // When the service already holds a non-empty playlist that isSameAs ours, this
                // activity takes the service's object. Both sides then share one instance, so
                // index and state changes made by the service show up in the list.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist) == true)
                    {
                        // The adapter is pointed at the same object so the rows follow the
                        // service's current index. Without this, the list would keep drawing the
                        // old, now unused instance.
                        playlist = newPlaylist;

                        // The same player type and auto-start settings are applied as in playTrack
                        // whenever the service is given or shares this playlist.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist or an empty one gets ours instead, so the first
                    // play can start from this screen without a separate handover.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index from the launch intent wins over the default
                // first-track autoplay. Both are cleared here, so autoplay runs at most once per
                // launch. As in refreshPlaylistAdapter, autoplay never interrupts playback: it
                // starts only when the service is stopped or is paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false);
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay == true)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared even when canAutoPlay is false. Otherwise the next
                    // connection, for example after onStop and onStart bind again, could start a
                    // track the user did not ask for.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    if (canAutoPlay == true)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Called when the service has crashed or been killed.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here. audioService keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Listens for audio cache service connection results.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Called when we bind the the audio cache service.
         * Set the cache file and merge with the radio cache file.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same cast as the playback connection, so this connection must be bound only to the
            // audio cache service.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The service is switched to its shared cache file before this screen's own cache file
            // is merged into it, and the sync starts only after both steps. The sync therefore
            // checks the merged entries.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99420_cache.dat");
            startCacheSync();
        }

        /**
         * Called when the service has crashed or been killed.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Both cache fields are cleared together when the service goes away.
            pendingServiceConnection = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource the toolbar shows.
        return getString(R.string.Radio99420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker for this activity and the
        // "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings screen gives back no useful result code, so the grant is read with
        // canWriteSettings rather than from resultCode.
        if (requestCode == REQUEST_PERMISSION_SYSTEM_SETTINGS)
        {
            if (canWriteSettings() == true)
            {
                // Both pending values were stored by requestWriteSettingsPermission before the
                // settings screen opened. If either has been reset to -1, there is no sound
                // request left to continue.
                if ((permissionRequestCode != -1) &&
                    (pendingItemIndex != -1))
                {
                    // Settings access alone is not enough: applySoundWithPermission goes on to the
                    // storage permission step and sets the sound only after that.
                    applySoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Negative result; not much we can do about it
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // super runs for every request code, so results meant for the base activity still reach
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user presses the back button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the user clicks one of the playback controls.
     * Send a message to the audio service, as the service
     * controls playback.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Every control reaches the service through startService with one of the service's action
        // strings. That way play, pause and stop go through the service's intent handling even
        // though the service is bound.
        if (view != null)
        {
            int id = view.getId();
            // Play hands the whole playlist to the service and then sends the play action with the
            // current index. With no playlist, index 0 is sent.
            if (id == R.id.play)
            {
                //Send the playlist to the service
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing this playlist, the service moves back itself.
                // Otherwise only the local index moves and the rows are redrawn, so the
                // highlighted track changes without playback starting.
                if (isPlaybackForThisPlaylist() == true)
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Moves the playlist's current index back one track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it plays this playlist;
                // otherwise the playlist advances locally with reason MANUAL and the list is
                // redrawn.
                if (isPlaybackForThisPlaylist() == true)
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The current mode is read through getPlaylistOrder, so the toggle starts from the
                // saved preference rather than only from the in-memory playlist.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With
                // no playlist the mode counts as OFF, so the first tap selects ONE_TRACK and shows
                // its toast.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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

    /**
     * Handles context menu selections for playlist items.
     * @param item The menu item that was selected.
     * @return True if the event was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the adapter position, and -1 means the entry has no row, so such
        // entries go straight to the base class.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int group = item.getGroupId();

            // Track info is handled before the switch. The item is stored and the progress dialog
            // is shown; onPrepareDialog then starts the actual lookup for trackInfoItem. It
            // returns true even when there is no playlist or item.
            if (group == MENU_GROUP_INFO)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // For the sound groups, setting a sound takes two grants in order: settings access
            // here, then storage access in applySoundWithPermission. Only after both does
            // setSoundForItem send the request to the ringtone service.
            switch (group)
            {
                case MENU_GROUP_RINGTONE:
                {
                    if (canSetRingtone == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            applySoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemId);
                        }
                        else
                        {
                            // Without settings access, the user is sent to the system screen
                            // first. The chosen sound type and row are kept until onActivityResult
                            // comes back.
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (canSetNotificationSound == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            applySoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND:
                {
                    if (canSetAlarmSound == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            applySoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                }
                // Sharing builds a text for the chosen row. An item with neither title nor URI
                // gives an empty string, which is replaced by the listening_to string with the
                // accent color label.
                case MENU_GROUP_SHARE:
                {
                    if (canShare == true)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AccentColors.getLabel(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The play request is wrapped in a PendingIntent for the cache service to send
                // once the download finishes. It carries the track index, the player type, the
                // playlist id, the manager's action prefix, the title and a pending load intent
                // for the saved playlist file.
                case MENU_GROUP_BASE + 1: //download file and play it when done
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                            audioItem.isDownloadable() == true &&
                            audioItem.type.isLiveStream() == false)
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. Two
                            // PendingIntents with the same code and equal intents are treated as
                            // one, and extras do not count toward that equality. With flags 0 a
                            // second download could otherwise get the first one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99420_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio99420_PlaylistManager.createLoadIntent(this,
                                    "Radio99420_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request is sent as a DOWNLOAD intent with the autoplay flag
                                // and pending intent, so the result does not depend on binding
                                // having finished.
                                if (audioCacheService != null)
                                {
                                    //cache service bound, add to queue directly
                                    audioCacheService.downloadFile(audioItem.uri, false, true,
                                            autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download without playing. Like the entry above it, it is skipped for live
                // streams and for items that are not downloadable, and it uses the direct call
                // only when the cache service is bound.
                case MENU_GROUP_BASE + 2: //download file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                            audioItem.isDownloadable() == true &&
                            audioItem.type.isLiveStream() == false)
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                //cache service bound, add to queue directly
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling has no intent fallback, so it does nothing until the cache service is
                // bound.
                case MENU_GROUP_BASE + 3: //cancel downloading file
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both group offsets lead to the same play action for the chosen row.
                case MENU_GROUP_BASE + 4: //play track
                case MENU_GROUP_BASE + 5: //play track
                {
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_BASE + 6: //pause or resume the current track
                {
                    // Pause is sent only when the service is playing this playlist and the chosen
                    // row is its current track. Pausing from any other row does nothing.
                    boolean isPlaybackForThisPlaylist =
                            (audioService != null && playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));

                    if (isPlaybackForThisPlaylist == true)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case MENU_GROUP_BASE + 7: //stop the current track
                {
                    // Stop uses the same rule as pause: only the current track of the playlist the
                    // service is playing can be stopped from its row.
                    boolean isPlaybackForThisPlaylist =
                            (audioService != null && playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));

                    if (isPlaybackForThisPlaylist == true)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case MENU_GROUP_BASE + 8: //delete cached file
                {
                    // The cached copy is dropped by setting the item size to 0. If the row is the
                    // track now playing from this playlist, playback is stopped first, so the
                    // service does not keep using a file being discarded.
                    if (audioService != null && playlist != null)
                    {
                        boolean deleted = false;

                        boolean isPlaybackForThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);

                        if (isPlaybackForThisPlaylist == true)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(
                                        playlist.getUri(itemId), 0);
                            }

                            deleted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(
                                    playlist.getUri(itemId), 0);

                            deleted = true;
                        }

                        //update list view
                        if (deleted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_BASE + 9: //delete downloaded file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deleting a download works like the download entries: a direct call
                            // when the cache service is bound, otherwise a DELETE intent carrying
                            // the item's URI.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                //cache service bound, delete directly
                                audioCacheService.deleteDownloadedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups not handled here go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even if it found nothing to act on, so the base
            // class never sees these entries.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the playback controls and the playlist.
     * @param savedInstanceState The previous state to restore from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super runs first, so the layout and toolbar exist before any view below is looked up.
        super.onCreate(savedInstanceState);

        // The broadcast manager must be set before onStart, which registers all three receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99420_activity_title);

        /* Playback Controls */

        ViewStub miniControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (miniControlStub != null)
        {
            // The stub becomes the radio controls layout. With NO_ID the inflated root keeps the
            // id from its own layout instead of taking the stub's inflated id, which
            // onToolbarSwatchReady relies on when it looks the controls up.
            miniControlStub.setLayoutResource(R.layout.radio_controls);
            miniControlStub.setInflatedId(View.NO_ID);
            View layout = miniControlStub.inflate();
            if (layout == null)
            {
                miniControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the layout just inflated, so they can only be found after the stub
        // is inflated.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        /* Playlist */

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row size does not change with content, so the RecyclerView can skip measuring itself
        // again when the playlist changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as unset; the accent default is used then.
        if (themeColor == -1)
        {
            themeColor = AccentColors.getDefault(this);
        }

        /* Bundled Data */

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // restore the track info dialog state if it was showing
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // Track info fields come back whether or not the dialog was open. The managed dialog
            // itself is shown again by the framework, and onPrepareDialog uses these values to
            // fill or restart it.
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved item means a lookup was running when the activity was destroyed. The flag
            // below chooses a fresh playlist load in that case.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // status text
            currentTrackTitle = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last status line is shown again right away, before the service connects and
            // replaces it.
            if (currentTrackTitle != null)
            {
                setTrackTitle(currentTrackTitle);
            }

            // These three flags drive the refresh menu item and whether the playlist is managed by
            // the playlist manager. They are restored so a recreated screen keeps its refresh
            // spinner and menu.
            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // check if we have any launch parameters
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the playback notification must not start a track on its own.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first track plays automatically only on a fresh launch that does not come from the
        // notification. After a rotation savedInstanceState is non-null, so the value is false and
        // nothing restarts.
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // When the manager is idle, this screen decides how to get a playlist. When it is busy,
        // the result will arrive as a broadcast and nothing is started here.
        if (Radio99420_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99420_track_types, R.array.Radio99420_track_files);

            if (playlistExpandable == true)
            {
                // Expandable playlists get the refresh item, which calls expandPlaylist.
                refreshNeeded = true; //show refresh menu item

                // While track info is showing or being fetched, the saved file is loaded with a
                // maximum age of 0 instead of one day.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    loadPlaylistFile(0L);
                }
                else
                {
                    //reload after a day
                    loadPlaylistFile(PLAYLIST_MAX_AGE_MS);
                }
            }
            else //build the playlist from the resource arrays
            {
                // A playlist that cannot be expanded is built at once from four parallel resource
                // arrays, with no service round trip. refreshPlaylistAdapter can therefore run on
                // the next line.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.key =
                        "Radio99420/radio_playlist_2";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio99420_track_files,
                        R.array.Radio99420_track_titles,
                        R.array.Radio99420_track_descriptions,
                        R.array.Radio99420_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference, while repeat starts at OFF here. The
                // loaded and expanded paths in PlaylistManagerReceiver read the repeat preference
                // instead.
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this activity's class name. The same value is used in expandPlaylist,
                // so both ways of building the playlist give the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else //playlist was saved, use it
        {
            // On a fresh launch the flags are worked out again; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99420_track_types, R.array.Radio99420_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the refresh progress. If the menu is not built
            // yet, showRefreshProgress only sets a flag for onCreateOptionsMenu.
            if (Radio99420_PlaylistManager.isExpanding(this) == true) //if currently updating
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady applies the swatch colors later.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog
     * shown while the track info is being retrieved.
     * @param id The ID of the dialog to create.
     * @return The Dialog to show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field so onPrepareDialog can fill its sections
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int button)
                                {
                                    // Closing the dialog clears the flag, so a later recreation
                                    // does not show it again.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate spinner shown while a lookup runs. onPrepareDialog starts the
                // task each time this dialog is prepared.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the task and removes the dialog, so the next lookup
                            // gets a fresh dialog. If no task exists yet, cancelling leaves the
                            // fields alone.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
            default:
            {
                // Other ids, including the one shown by showTrackInfoError, are built by the base
                // class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Creates the options menu with the share and refresh actions.
     * @param menu The menu that will hold the menu items.
     * @return True if the menu should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the toolbar with its icon when sharing is enabled.
        // Otherwise it is removed from the menu.
        if (showShareAction == true)
        {
            MenuItem shareActionItem =
                    menu.findItem(R.id.share);
            if (shareActionItem != null)
            {
                shareActionItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null)
                {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists the manager can expand. Its reference is
        // saved so showRefreshProgress and hideRefreshProgress can expand and collapse its action
        // view.
        if (refreshNeeded == true)
        {
            //save to show progress bar later
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Progress asked for before the menu existed is shown now that the item is available.
            if (refreshInProgress == true)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Without a refresh action the reference is cleared, so the show and hide methods only
            // update the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again once delayed ad loading is allowed.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases resources before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        //cancel task if any
        if (trackInfoTask != null)
        {
            // A running lookup is cancelled so its result does not arrive after the activity is
            // gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // The service reference is cleared; the unbind itself already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The now-playing text comes from the service while it is active. The "no track"
            // placeholder is not used as text.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null &&
                    audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        trackTitle.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // A shareable current item adds its URI after a space. For example,
                    // now-playing text "Song" gives the listening_to string for "Song", a space,
                    // and then the item's URI.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                        audioItem.isShareable() == true)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                // When neither source gives text, the accent color label fills the listening_to
                // string, so the share intent is never sent empty.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                                          AccentColors.getLabel(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // This entry only shows the "no current track" message; it does not scroll the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so restoreScrollPosition puts the list back
                // where it was once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }
            // The shuffle entries do not set handled, so the base class also receives them. No
            // toast is shown because the message is null.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries are handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Save the list position when the activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll and playback position are saved on every pause.
        saveScrollPosition();

        // The retaining flag is cleared on every pause, so it is true only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retainingInstance = false;
    }

    /**
     * Prepare a dialog before it is shown.
     * @param id The ID of the dialog to prepare.
     * @param dialog The dialog that will be shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is read once into a final local, because the listeners below outlive
                // this call and the field is cleared by the result paths.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // Live streams are looked up with StreamMetadataTask, unless their URL is the
                    // one that failed last time. In that case only the item's own text is shown,
                    // with no network call.
                    if (audioItem.type.isLiveStream() == true)
                    {
                        //Radio stations
                        if (isUrlChanged(audioItem.uri) == true)
                        {
                            trackInfoItem = audioItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 info)
                                {
                                    showTrackInfo(audioItem, info);
                                }

                                // No answer (the task gives the URL back) shows the item alone.
                                // Any other marks the URL as failed and shows the failure.
                                @Override
                                public void onError(String html)
                                {
                                    if (html != null && html.equals(audioItem.uri))
                                    {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                    else
                                    {
                                        lastFailedUrl = audioItem.uri;
                                        showTrackInfoError();
                                    }
                                }
                            };

                            // The task is stored before it runs so the cancel listener and
                            // onDestroy can stop it.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else //url didn't change since last time
                        {
                            // A stream whose metadata already failed opens straight into the
                            // item-only view.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            // A file's lookup gives its tags, or fails.
                            @Override
                            public void onComplete(String artist, String album, String year, String html)
                            {
                                showTrackTags(audioItem, artist, album, year);
                            }

                            @Override
                            public void onError(String html)
                            {
                                showTrackInfoError();
                            }
                        };

                        // Bundled assets are read from the APK through a file descriptor, and
                        // other items through RemoteInfoTask on their URI.
                        if (audioItem.isAsset() == true)
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String source = audioItem.uri;
                                // A non-empty playlist folder is put in front of the asset name.
                                // For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) &&
                                        ("".equals(playlist.folder) == false))
                                {
                                    source = playlist.folder + "/" + source;
                                }

                                // openFd throws IOException when the asset cannot be opened this
                                // way, which leads to the catch below.
                                AssetFileDescriptor fileDescriptor =
                                        getAssets().openFd(source);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared, and the item-only view
                                // is posted instead of an error. The dialog change then happens
                                // after onPrepareDialog returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items go to RemoteInfoTask with the item URI as its single
                            // input.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else //null audioItem
                {
                    if (mainHandler != null)
                    {
                        // With no item there is nothing to fetch. The progress dialog is removed
                        // on a later loop pass, because removing it while it is being prepared
                        // would be too early.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // nothing to show, don't show progress dialog any more
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // The sections are filled only for a dialog that should be showing and whose view
                // was inflated. Each one follows the same rule: a non-empty string shows the
                // heading, divider and text, and anything else hides all three.
                if (showingTrackInfo == true &&
                    trackInfoView != null)
                {
                    TextView textView;

                    //title (always there)
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // The title always shows; an empty or null title is replaced by the "no title"
                    // string.
                    if (textView != null)
                    {
                        String trackInfoTitleToShow =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackInfoTitleToShow);
                    }

                    View headingView;
                    View lineView;

                    //artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // The artist section appears only for file tags. showTrackInfo sets the artist
                    // to "", which hides it for live streams.
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    // Album follows the same visible-or-gone rule as artist.
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    // Year follows the same rule; it is an opaque string and is never parsed.
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //shoutcast info
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    // Stream status lines appear only after a successful stream lookup, because
                    // the other paths set this string to "".
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    // The description comes from the item itself, whichever lookup filled the
                    // dialog.
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description branch restores the saved scroll offset. A
                            // dialog with no description opens at the top.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                //give the view time to layout
                                scrollView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Only the first grant result is checked, because each request asks for the single storage
        // permission. The row comes from pendingItemIndex, which applySoundWithPermission stored.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes not used by this activity go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not, and also after the
        // base class has handled its own codes.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the activity is restarted.
     * Reloads or expands the playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart; a playlist built from resources
        // does not change.
        if (playlistExpandable == true)
        {
            AdManager.refresh();

            // The manager's last status decides what happens. EXPANDED asks for a new expansion,
            // SAVED reloads the file with the one-day limit, and any other status does nothing.
            PlaylistStatus status = Radio99420_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retain; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog and playlist state.
     * @param state The bundle to save the state to.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        //save worker task info parameters
        if (trackInfoItem != null)
        {
            // Only a pending lookup is saved. onCreate uses its presence to decide the playlist
            // reload.
            state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        state.putString(KEY_LAST_BAD_HTML, lastFailedUrl);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view at save time, so it matches what the user
        // saw rather than the last value set in code.
        if (showingTrackInfo == true &&
            trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        //save dialog parameters
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        //save load and expand status
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        //save status text
        state.putString(KEY_STATUS_TEXT, currentTrackTitle);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the stream player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio playback service so that we can use it.
        if (serviceBound == false && serviceBinding == false)
        {
            // Both flags are checked, so a bind still in progress is not started twice.
            // serviceBinding is set before bindService, because the connection callback may arrive
            // later.
            serviceBinding = true;

            // Binding uses the START action with the player type extra. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value. It is true as soon as the bind is
        // requested, so onStop unbinds even if the connection callback never came.
        if (cacheBound == false)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers to get state change notifications
        if (audioServiceReceiver == null)
        {
            // Receives the playback service's state, text, position, track and error broadcasts.
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter filter =
                new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");

            // Intents without categories still match this filter. The category only widens it to
            // intents that carry DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Registration goes through the local manager, so only broadcasts sent inside this
                // app's process arrive.
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // The ringtone service reports success or error here. The receiver takes no action on
        // either.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        // Load, save, expand and error results from the playlist manager come back through this
        // receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }

        // Runs before any new connection completes, so it only has an effect when audioService is
        // still set from an earlier binding.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes of the same file do not overlap.
        if (playlistExpandable == true &&
            Radio99420_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylistFile();
        }

        // Kill the cache task if active
        if (cacheTask != null)
        {
            // The sync task holds this activity, so it is cancelled when the screen stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (blinkTimer != null)
        {
            // The time text is made visible in case the timer stopped it while hidden.
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // A bind still in flight is unbound as well, so the next onStart binds again.
        if (serviceBound == true || serviceBinding == true)
        {
            // Unbind from the service, but don't stop the service.
            unbindService(playbackConnection);
            // Both flags are cleared after the unbind, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound == true)
        {
            // The cache binding is released the same way; the service itself is not stopped.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and its field set to null. onStart's null checks then
            // register a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped. The next use looks them up again, and
        // updatePlaybackUi refreshes the title because its view is null.
        trackTitleView = null;

        seekBar = null;

        // Any refresh spinner is collapsed and its pending flag cleared when the screen stops.
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch colors to the playback controls.
     * @param toolbarColor The background color for the playback controls, or -1 for none.
     * @param textColor The foreground color for the playback controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means the swatch has no background color; the controls then keep their current
        // background and only the text color is updated.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // The inflated controls keep the stub's id, so the same id now finds a LinearLayout.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The swatch's text color is passed on as is; applyThemeColors treats only -1 as "take it
        // from the theme".
        applyThemeColors(textColor);
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView()
    {
        // Provides the layout that the base activity sets as this screen's content.
        setContentView(R.layout.audio_main);
    }

    /* ********************** CUSTOM METHODS ********************** */

    /**
     * Receiver for handling broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone outcomes are recognized but change nothing on this screen.
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {
            }
            else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action) == true)
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handToService is decided before the field is replaced. The service gets the new
            // playlist only if it has none or is playing this same list, so playback of another
            // playlist is never swapped out.
            boolean handToService;
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                if (audioService == null)
                {
                    handToService = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    handToService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true);
                }

                // Repeat mode is read from the saved preference with OFF as default; a stored name
                // that is not a constant throws.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager hands the loaded playlist over through a static field, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Radio99420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the adapter update so the new object already holds
                    // the service's current index when the rows are drawn.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded playlist is saved back at once through the manager.
                    savePlaylistFile();

                    if (handToService == true)
                    {
                        // The service receives the same object the adapter shows, so their indexes
                        // stay in step.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // blink the time display if this playlist is paused
                    if (audioService != null)
                    {
                        // As in the service connection, a playlist the service has paused makes
                        // the time text blink.
                        if (isPlaybackForThisPlaylist() == true)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file was usable, so the playlist is built again by the manager, which
                // also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load: the same handover rule and preferences apply. There is no
                // save here, because expandPlaylist already asks the manager to save after
                // expanding.
                if (audioService == null)
                {
                    handToService = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    handToService = (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist expandedPlaylist = Radio99420_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (handToService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when no playlist came back, so the spinner never
                // stays on after an expansion ends.
                hideRefreshProgress();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status travels as an enum name. Only ERROR_EXPANDING changes the screen,
                    // by ending the refresh progress; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress(); //didn't get result
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio playback service and
     * updates the UI if this playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //set the UI based on the service state if we are the current playlist
            if (isPlaybackForThisPlaylist() == false)
            {
                // Broadcasts about another playlist's playback are dropped, so this screen never
                // shows controls or titles for a list it is not showing.
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                //State names reflect the current state, not the action just completed
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the title and the pause button, stops any blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                    {
                        // The seek bar is looked up again here because onStop clears it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it is the "no track" placeholder.
                        if (currentTrackTitle != null &&
                            currentTrackTitle.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing goes through updatePlaybackUi, which also starts the one-second
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                //update the playlist display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, so the playing indicator moves with the
                // state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes in the broadcast, with 0 when the extra is missing, so
                    // the service is not queried.
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String statusString =
                        intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" placeholder. A real text that arrives while
                // the service is stopped is blanked, unless the title is already the placeholder.
                // For example, a stopped service sending "Song" over a title "Old" gives "".
                if (statusString == null ||
                    statusString.length() == 0)
                {
                    statusString = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         currentTrackTitle != null &&
                         currentTrackTitle.equals(getString(R.string.no_track)) == false)
                {
                    statusString = "";
                }

                setTrackTitle(statusString);
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action) == true)
            {
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action) == true)
            {
                String errorMessage =
                        intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // A service error message takes over the title line; a missing message leaves
                    // the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts; takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync()
    {
        // The previous task is only asked to cancel; its loop stops at the next item check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads everything through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Brings the cache states of the playlist items in line with
     * the files on disk and the current playback state.
     */
    private final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Radio99420 activity;

        CacheSyncTask()
        {
        }

        /**
         * Returns a Boolean that is true when any cache entry changed. onPostExecute uses it to
         * decide whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean downloadsChanged = false;
            // Taken once, so a playlist replaced or a service cleared on the main thread while
            // this runs is not seen.
            Playlist playlist = activity.playlist;
            // The service is read once, like the playlist, so the loop works with one consistent
            // pair for its whole run.
            AudioService audioService = activity.audioService;

            // Nothing is done without a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Two helper flags gate the work: the first must be set for a file to count as
                // kept, and the second must be set for a queued download to be resumed.
                boolean storageAvailable = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean networkAvailable = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isPlaybackForThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, the item of interest is the empty item, so
                    // no row here counts as current.
                    AudioItem audioOfInterest = isPlaybackForThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0;
                         i < itemCount && isCancelled() == false;
                         ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String sourcePath = audioItem.uri;
                            // Each entry is checked against whether its row is the track now
                            // playing in the service.
                            boolean isCurrentItem = audioItem.isSameAs(audioOfInterest);
                            if (activity.audioCacheService.hasItem(sourcePath) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);

                                // A persistent entry becomes non-persistent when the first flag is
                                // off or its file is gone.
                                if (cacheItem.persistent == true)
                                {
                                    if ((storageAvailable && activity.cachedFileExists(cacheItem.fileName)) == false)
                                    {
                                        activity.audioCacheService.setItemPersistent(sourcePath, false);
                                        downloadsChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A plain DOWNLOADED entry becomes persistent when its file
                                    // exists, and NONE otherwise. Either way the list needs a
                                    // redraw.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemPersistent(sourcePath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
                                    }
                                    downloadsChanged = true;
                                }

                                // The state is read after the updates above, so a DOWNLOADED entry
                                // just reset to NONE is not treated as queued. Queued downloads
                                // resume only with a network, and only for downloadable, non-live
                                // items.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // If still queued, resume the download if allowed.
                                if (networkAvailable == true &&
                                    cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that cannot be downloaded are never
                                    // queued again, even if their entry says QUEUED.
                                    if (audioItem.isDownloadable() == true &&
                                        audioItem.type.isLiveStream() == false)
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                          cacheItemState == CacheItem.CacheState.STREAMING) &&
                                         (isPlaybackForThisPlaylist == false ||
                                          isCurrentItem == false))
                                {
                                    // An entry still marked as playing or streaming that is not
                                    // the current track of this playlist is set back to STOPPED.
                                    activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
                                }
                            }

                            // The current track gets an entry for the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This happens even when
                            // it had no cache entry before.
                            if (isPlaybackForThisPlaylist == true &&
                                isCurrentItem == true)
                            {
                                if (audioService.isPlaying() == true)
                                {
                                    if (audioService.isStreaming() == true)
                                    {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry and does not mark a change. For example, a current
                                    // track paused by the service is set to PAUSED and the result
                                    // becomes true.
                                    if (audioService.isPaused() == false)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PAUSED);
                                }
                                downloadsChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only persistence is checked: missing files lose
                    // persistence, and finished downloads become persistent or NONE.
                    int itemCount = playlist.size();
                    for (int i = 0;
                         i < itemCount && isCancelled() == false;
                         ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String sourcePath = audioItem.uri;
                            if (activity.audioCacheService.hasItem(sourcePath) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
                                if (cacheItem.persistent == true)
                                {
                                    // A persistent entry whose file is still there needs no change
                                    // and does not count as one.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersistent(sourcePath, false);
                                }
                                else
                                {
                                    // Entries that are not finished downloads are left as they
                                    // are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemPersistent(sourcePath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                downloadsChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed and cast back in onPostExecute.
            return downloadsChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean downloadsChanged = (Boolean)result;

            //update the playlist display
            if (isCancelled() == false &&
                downloadsChanged == true &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true if the cached file at the given path exists.
     */
    private boolean cachedFileExists(String path)
    {
        // Short-circuits: with no cache service, or a null or empty name, it returns false without
        // touching the disk. Otherwise getFilePath turns the cache file name into a path whose
        // existence is checked.
        return audioCacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the position of the
     * track that is currently playing.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is bound. When the service has no playlist yet, the new
        // one is handed over with no index work.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.isDebugEnabled();
                // If the service's playlist matches the current field, the index is not carried
                // over and only the playback state is copied before handover.
                if (playingPlaylist.matches(playlist) == false)
                {
                    // A service playing some other playlist is left alone, and it does not get
                    // this one.
                    if (playingPlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service's current item is located in the new list, first by the item and
                    // then by its URI. For example, if the playing track moved from position 3 to
                    // 5 after expansion, the new playlist's index becomes 5.
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves its own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // After handover the same player type is set as elsewhere in this activity.
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, artist, year)" plus the link, wrapped in listening_to. Empty parts are
     * dropped along with their comma. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". With no title the source is used alone, and with neither, an
     * empty string is returned so the caller's fallback is used.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title such as "Song" gets no empty "()".
                if (hasAlbum == true || hasArtist == true || hasYear == true)
                {
                    title += " (";

                    if (hasAlbum == true)
                    {
                        title += album;

                        if (hasArtist == true)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        title += artist;

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // A shareable item's URI follows after a space, outside the parentheses. For
                // example, "Song (Band, 1999)" becomes "Song (Band, 1999) U" for URI U.
                if (audioItem.isShareable() == true)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                nowPlaying = title;
            }
            else
            {
                // With no title, the URI is the whole text; with neither, the result stays empty.
                String path = audioItem.uri;
                if (path != null && path.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Only a non-empty text is wrapped in listening_to, so callers can test for length 0 to
        // use their fallback.
        return (nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "");
    }

    /**
     * Initiate a permission request for a sound to be set.
     * If the permission is already granted, the sound is set immediately.
     *
     * @param permissionRequestCode The permission request code for ringtone, notification, or alarm.
     * @param adapterPosition The position of the item in the adapter.
     */
    private void applySoundWithPermission(int permissionRequestCode, int adapterPosition)
    {
        // The request code and row are stored first, because the rationale dialog and the
        // permission result come back later and read them from the fields.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = adapterPosition;

        // Storage access is checked next; it is the second grant after settings access.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) // not granted
        {
            //show explanation for why we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After a rationale, OK asks for the permission using the stored code, so the
                // result returns to the sound-type branch in onRequestPermissionsResult. Cancel or
                // back clears the pending request.
                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio99420.this,
                                                        new String[]
                                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        Radio99420.this.permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        Radio99420.this.permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                //show dialog explaining what is happening
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        dialogListener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio99420.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else //request the permission
            {
                // Without a rationale the system prompt is shown at once, and the result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else // is granted
        {
            // With the permission already granted, the request code is mapped to its
            // RingtoneManager type and the sound is set at once. Unknown codes set nothing.
            switch (permissionRequestCode)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                {
                    setSoundForItem(adapterPosition,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                {
                    setSoundForItem(adapterPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                {
                    setSoundForItem(adapterPosition,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            //finished with permission request
            this.permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request the playlist manager to load the saved playlist asynchronously.
     *
     * @param maxAgeMillisecs The maximum age in milliseconds of the saved file.
     */
    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        // The manager loads the file on its own thread and replies with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the latter makes the receiver expand instead. The age limit is in
        // milliseconds, for example 86400000 for one day.
        Intent i = new Intent("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.action.LOAD",
                null, this, Radio99420_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99420_playlist.json");
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(i);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        //don't retain references to the activity
        trackInfoTask = null;
        // Both fields are cleared before posting, so a recreation in between does not restart a
        // lookup that has already finished.
        trackInfoItem = null;

        if (mainHandler != null)
        {
            // The dialog work is posted to the main handler. That handler was created with the
            // activity, so this runs on the main thread whichever thread called the listener.
            mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //don't show progress dialog any more
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            //set track info parameters for dialog
                            String OSNewline = System.getProperty("line.separator");

                            // No info means no metadata: the item's own title is shown and the
                            // stream section is hidden. Only a null or the very object returned by
                            // TrackInfo2.empty() counts as none.
                            if (info == null ||
                                info == TrackInfo2.empty())
                            {
                                trackInfoTitle = item.title;

                                trackInfoShoutcast = "";
                            }
                            else //success
                            {
                                // A current song title is shown under the item title after a blank
                                // line. For example, item "Station" and song "Tune" give
                                // "Station", an empty line, and "Tune".
                                if (info.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.title +
                                        OSNewline + OSNewline +
                                        info.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }

                                // Any non-zero status is shown as online, and 0 as offline.
                                String onlineStatus =
                                        getString((info.status != 0)?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline);

                                // The stream section has five lines: status, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate, joined
                                // by the platform line separator.
                                trackInfoShoutcast =
                                    onlineStatus +
                                    OSNewline +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) +
                                    OSNewline +
                                    getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                    OSNewline +
                                    getString(R.string.metadata_max_listeners,
                                            info.maxListeners) +
                                    OSNewline +
                                    getString(R.string.metadata_bitrate,
                                            info.bitrate);
                            }

                            // Stream lookups never give tags, so artist, album and year are
                            // cleared and their sections hide.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            //show track info dialog box
                            showDialog(DIALOG_TRACK_INFO);

                            isUrlChanged(item.uri);
                        }
                    });
        }
    }

    // A file's tags: the item's title and description with its artist, album and year.
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year)
    {
        // Clears the pending lookup the same way showTrackInfo does, so a later recreation does
        // not start it again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed before the info dialog is shown, so
                            // both are never on screen together.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            // A blank stream section keeps the listener lines hidden for files.
                            trackInfoShoutcast = "";
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
        }
    }

    // The lookup failed: the progress dialog gives way to the failure message, dialog 4.
    private void showTrackInfoError()
    {
        // Clears the pending lookup like the success paths. lastFailedUrl is set only by the
        // stream listener, before this is called.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showDialog(4);
                        }
                    });
        }
    }

    /**
     * Set the shuffle mode for both playlists, save it to the preferences
     * and show a message to the user.
     *
     * @param newShuffleMode The new shuffle mode.
     * @param message If not null or blank, the message to show as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message)
    {
        // Set shuffle status in both playlists
        if (playlist != null)
        {
            // The local playlist and the service's playlist both get the new mode. They may be the
            // same object after a handover, in which case it is simply set twice.
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist playingPlaylist = null;
        if (audioService != null)
        {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = newShuffleMode;
        }

        //write playlist order to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                // commit writes synchronously, so getPlaylistOrder reads the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode for the playlist and audio service if available
     * and show a message to the user.
     *
     * @param repeatMode The new repeat mode.
     * @param message If not null or blank, the message to show as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its own setter, while the local playlist field is set
        // directly; both may be the same object.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        //write repeat mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The name is what PlaylistManagerReceiver reads back with valueOf when the next
                // playlist arrives.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Show a dialog box asking the user for a permission and
     * provide OK and cancel buttons.
     * @param message The permission request to show.
     * @param positiveListener The listener that handles both buttons.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons; it tells them apart by the which argument. Back
        // or an outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the pause button while this playlist is playing, otherwise
     * show the play button, and hide the other one.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this screen's playlist. For example, playing
        // another playlist shows the play button here, because pressing it hands this playlist to
        // the service.
        boolean playbackForThisPlaylist = (playing == true &&
                                           isPlaybackForThisPlaylist() == true);

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playbackForThisPlaylist == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playbackForThisPlaylist == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the url differs from the last url whose metadata failed.
     * @param url The url to check.
     * @return True if the url is not the last failed one.
     */
    private boolean isUrlChanged(String url)
    {
        // A null URL counts as unchanged, so it never starts a lookup. Any other URL is changed
        // unless it equals the last failed one.
        boolean urlChanged = false;

        if (url != null &&
            url.equals(lastFailedUrl) == false)
        {
            urlChanged = true;
        }

        return urlChanged;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     *
     * @param permissionRequestCode The permission request code for ringtone, notification, or alarm.
     * @param adapterPosition The position of the item in the adapter.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode,
                                                final int adapterPosition)
    {
        // The request code and row are kept across the trip to the settings screen, and
        // onActivityResult continues from them.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = adapterPosition;

        // Display an alert explaining what the user is being asked for
        // and ask permission to make settings changes.
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The write-settings screen opens for this app's own package URI.
                                // Its result comes back to onActivityResult with code 50.
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));

                                startActivityForResult(settingsIntent,
                                        REQUEST_PERMISSION_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining clears the pending request, so nothing happens when
                                // the user comes back.
                                Radio99420.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

        //show dialog explaining what is happening
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio99420.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private static String getAnalyticsEventName()
    {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        // Uses the application context, so the request does not depend on this activity staying
        // alive.
        Intent i = new Intent("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99420_PlaylistManager.class);

        // Specify the info we need to initialize the playlist.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // The key, source, modes and id match the resource-built playlist in onCreate, so an
        // expanded list has the same identity as one built directly.
        expander.key =
                "Radio99420/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // We'll need this back.
        Radio99420_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource array ids and reads the arrays itself.
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99420_track_files);
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99420_track_titles);
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99420_track_descriptions);
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99420_track_types);

        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99420_playlist.json");

        // Saving after expansion means a later load finds a fresh file, and a restart within the
        // day loads it instead of expanding again.
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        //indicate that we're updating
        showRefreshProgress();
    }

    /**
     * Update the adapter with the latest playlist data and
     * possibly play the new playlist according to
     * {@link #autoPlayTrackIndex} and {@link #autoPlayPending}.
     */
    private void refreshPlaylistAdapter()
    {
        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as both listeners. Later calls only
            // swap its playlist, so the RecyclerView keeps its scroll state.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio99420));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after every refresh, including refreshes from
        // broadcasts.
        restoreScrollPosition();

        // Without a bound service the autoplay flags are left set, and onServiceConnected handles
        // them once the binding completes.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isPlaybackForThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                // A specific track plays only when the service is stopped, or is paused on another
                // playlist; it never interrupts playback. The index is cleared either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && isPlaybackForThisPlaylist == false))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending first-track autoplay there is nothing more to do.
                if (autoPlayPending == false)
                {
                    return;
                }

                boolean isPlaybackForThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && isPlaybackForThisPlaylist == false))
                {
                    playTrack(0);
                }
            }

            // Cleared after any autoplay decision, so a later refresh, such as after an expansion,
            // does not start the first track again.
            autoPlayPending = false;
        }
    }

    /**
     * Ask the ringtone service to set the selected item as the given sound type.
     * @param selectedPosition The position of the selected item.
     * @param soundType The sound type to set.
     */
    private void setSoundForItem(int selectedPosition, int soundType)
    {
        // The request needs mounted external storage. Without it, a toast names the sound type
        // that could not be set.
        if (isExternalStorageMounted() == true)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // Out-of-range rows give a null item, which shows the "could not get item" toast
                // instead of throwing.
                if (playlist.isValidIndex(selectedPosition) == true)
                {
                    item = playlist.getItem(selectedPosition);
                }

                if (item != null)
                {
                    // Live streams cannot become sounds, and the toast names which kind was asked
                    // for.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        //check for a device without telephony trying to set a ringtone
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // A ringtone needs telephony. hasTelephony returns false only when
                            // the phone type is PHONE_TYPE_NONE.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The ringtone service gets the item, the playlist folder for assets,
                            // and the RingtoneManager type. Its result comes back through
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Radio99420.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else //audio item was null
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else //playlist was null
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else // no external storage
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the current time text view to a given value.
     */
    private void setCurrentTimeText(String value)
    {
        // The view is looked up on first use and kept; text sent before the controls exist is
        // dropped.
        if (currentTimeView == null)
        {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Move to the given track in the playlist and ask the service to play it.
     *
     * @param adapterPosition Position of the track in the currently loaded
     *                        radio list.
     */
    private void playTrack(int adapterPosition)
    {
        //move the playlist to the new position
        if (playlist != null)
        {
            // The index is moved before the handover, so the service receives a playlist already
            // at the chosen track.
            playlist.setCurrentIndex(adapterPosition);
        }

        AudioItem audioItem = null;
        // The item is read from the adapter at the same position, so a row with no item plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(adapterPosition);
        }

        if (audioItem != null && audioService != null)
        {
            // Unlike the play button, this also turns off the service's auto start before the play
            // action is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", adapterPosition);
            startService(intent);

            //invalidate any cached track title
            trackTitleView = null;

            // When not yet bound, the service is bound with the same play intent, and
            // onServiceConnected refreshes the controls. When already bound, they are refreshed
            // right away.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(
                        intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else //already bound
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Set the track title view's text.
     */
    private void setTrackTitle(String title)
    {
        // The text is stored even when the view does not exist yet, so onSaveInstanceState still
        // saves it.
        currentTrackTitle = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the human-readable name of the given sound type.
     * @param soundType The sound type constant chosen
     *                  from the RingtoneManager class.
     * @return The display name to show the user.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Only the three RingtoneManager types have names; any other value throws, and every
        // caller here passes one of the three.
        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return (getString(resId));
    }

    /**
     * Returns the shared preferences holding the audio playback settings.
     */
    private SharedPreferences getPrefs()
    {
        // A named preference file shared with the other audio screens holds the shuffle and repeat
        // modes. It is separate from getPreferences, which keeps this screen's scroll position.
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the current shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        // The saved preference comes first, then the playlist's own mode, then the service's, and
        // finally SEQUENTIAL. For example, a fresh install with no playlist and no service gives
        // SEQUENTIAL.
        Playlist.ShuffleMode orderMode = null;
        String orderString = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (orderString != null)
        {
            orderMode = Playlist.ShuffleMode.valueOf(orderString);
        }
        if (orderMode == null)
        {
            if (playlist != null)
            {
                orderMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    orderMode = audioService.getShuffleMode();
                }
                else
                {
                    orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return orderMode;
    }

    /**
     * Scroll the list to the position saved by {@link #saveScrollPosition()}.
     */
    private void restoreScrollPosition()
    {
        // With nothing saved, the list goes to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save the current list and track positions.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Playback state name and current index are stored next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the playlist is the same one as the
     * one being played by the audio service.
     */
    private boolean isPlaybackForThisPlaylist()
    {
        // True only when both sides exist and the service's playlist isSameAs ours. Almost every
        // control and receiver checks this before touching the screen.
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(currentPlaylist) == true)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true if the message is not empty and the toast is available,
     * creating the toast if needed.
     *
     * @param messageText The new text of the message to show.
     * @return True if the message should be shown.
     */
    private boolean wantToShowToast(String messageText)
    {
        // One toast object is reused, and its text is replaced before each show. Rapid taps then
        // update a single toast instead of queuing many.
        boolean wantToShowToast = false;

        if (messageText != null &&
            messageText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                wantToShowToast = true;
            }
        }

        return wantToShowToast;
    }

    /**
     * Returns true if the app may change system settings.
     * The permission is only needed on Android 6 or later.
     */
    private boolean canWriteSettings()
    {
        // Settings access exists as a separate grant only from API 23; older releases always
        // report true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if the device has telephony or its phone type is unknown.
     * @return False for a device without a phone, true otherwise.
     */
    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony. The context menu and
        // setSoundForItem both use this result to decide about ringtones.
        boolean result = false;

        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns true if the external storage is mounted.
     * @return True if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == true)
        {
            result = true;
        }

        return result;
    }

    /**
     * Show the refresh progress.
     * If the menu item is not yet available, set a flag to
     * show the progress later.
     */
    private void showRefreshProgress()
    {
        // With the menu item available, the spinner shows now and the flag is cleared. Without it,
        // the flag is set and onCreateOptionsMenu shows the spinner once the item exists.
        boolean ready = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            ready = false;
        }
        refreshInProgress = ready;
    }

    /**
     * Hide the refresh progress.
     */
    private void hideRefreshProgress()
    {
        // The flag is cleared even when the item does not exist, so a spinner is not shown later
        // for work that already ended.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Update the UI based on the current playback state.
     */
    private void updatePlaybackUi()
    {
        // Does nothing unless the service is bound and playing or holding this playlist.
        if (audioService != null &&
            isPlaybackForThisPlaylist() == true)
        {
            if (audioService.isActive() == true)
            {
                // The title is taken from the service only when the view reference was cleared,
                // which playTrack and onStop do. Otherwise the title set by the broadcasts stays.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ?
                        TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() == true && currentTimeView != null)
                {
                    // Each call queues one progress update, which keeps posting itself while
                    // playback lasts.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // The play/pause pair follows whether the service is playing right now.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylistFile()
    {
        // The manager writes the file in the background. The playlist to save is handed over
        // through the manager's static current playlist, not through the intent.
        Intent i = new Intent("com.ixlevan.usaclassicrock.Radio99420.PlaylistManager.action.SAVE", null,
                this, Radio99420_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99420_playlist.json");
        Radio99420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Apply the given foreground color to the playback controls.
     * @param textColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int textColor)
    {
        // -1 reads the text color from the toolbar theme and keeps the current color if that theme
        // attribute is missing. Any other value is used as given.
        if (textColor == -1)
        {
            int toolbarThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0)
            {
                currentTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        }
        else
        {
            currentTextColor = textColor;
        }
        secondaryTextColor = currentTextColor;

        // The secondary color starts as the text color and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        int toolbarThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            secondaryTextColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResourceId), currentTextColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so the icon shape keeps the new
        // color; the title and time text take it too.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(currentTextColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(currentTextColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display the given text to the user using the shared toast.
     * @param text The text to show.
     */
    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (wantToShowToast(text) == true)
        {
            toast.setText(text);

            toast.show();
        }
    }

    //endregion

    @Override
    public void onItemClick(int adapterPosition)
    {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (adapterPosition < 0)
        {
            return;
        }

        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition)
    {
        // Entries are added only for a valid row. Every entry uses the row position as item id,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(adapterPosition) == true)
        {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic title.
                contextMenu.add(MENU_GROUP_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. Notification, alarm and share depend only
            // on their own flags.
            if (canSetRingtone == true && hasTelephony() == true)
            {
                contextMenu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound == true)
            {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound == true)
            {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare == true)
            {
                contextMenu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
