/*
 * Runs a radio playlist screen: a RecyclerView of audio items with play, pause, stop, previous,
 * next, shuffle and repeat controls, a context menu per row, and a track info dialog. The playlist
 * comes from Radio99445_PlaylistManager, either loaded from PLAYLIST_FILE or expanded from
 * resource arrays, and its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist
 * field and hand the new list to AudioService. Playback commands go to AudioService as intents,
 * and its local broadcasts drive the buttons, seek bar, time text and blink timer, but only while
 * the UI playlist isSameAs the service's. onStart binds AudioService and AudioCacheService and
 * registers the three receivers, and onStop undoes each of these. CacheSyncTask reconciles cache
 * entry states with the playlist and the playback state off the main thread.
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
 * The adapter built in refreshPlaylistAdapter receives this activity for all three listener roles,
 * so row clicks arrive in onItemClick and row context menus in onCreateItemContextMenu; the
 * control buttons wired in onCreate call onClick.
 */
public class Radio99445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // If true, the "Share" action will be visible in the top bar of the main
    // activity.
    private boolean                       shareActionVisible            = true;

    // Context menu groups.
    private static final int              RINGTONE_MENU_GROUP           = 1;

    /**
     * Context menu group ids; onContextItemSelected switches on the group and reads the playlist
     * position from the item id. onCreateItemContextMenu here adds only the ringtone,
     * notification, alarm, share and track info groups.
     */
    private static final int              NOTIFICATION_SOUND_MENU_GROUP = 2;

    private static final int              ALARM_SOUND_MENU_GROUP        = 3;

    private static final int              SHARE_MENU_GROUP              = 4;

    private static final int              TRACK_INFO_MENU_GROUP         = 6;

    /**
     * The download, queue, cancel, delete, play, pause, stop and reset groups are handled in
     * onContextItemSelected, each treating the item id as a playlist index.
     */
    private static final int              DOWNLOAD_MENU_GROUP           = 11;

    private static final int              QUEUE_DOWNLOAD_MENU_GROUP     = 12;

    private static final int              CANCEL_DOWNLOAD_MENU_GROUP    = 13;

    private static final int              PLAY_MENU_GROUP               = 14;

    private static final int              PLAY_SELECTED_MENU_GROUP      = 15;

    private static final int              PAUSE_MENU_GROUP              = 16;

    private static final int              STOP_MENU_GROUP               = 17;

    private static final int              RESET_MENU_GROUP              = 18;

    private static final int              DELETE_DOWNLOAD_MENU_GROUP    = 19;

    // Permission request codes.
    private static final int              RINGTONE_CODE                 = 1;

    /**
     * Each code serves both as pendingRequestCode and as the runtime permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone, notification and alarm
     * types.
     */
    private static final int              NOTIFICATION_CODE             = 2;

    private static final int              ALARM_CODE                    = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult retries the stored
     * ringtone request when it comes back with the permission granted.
     */
    private static final int              WRITE_SETTINGS_REQUEST        = 50;

    // Dialog IDs.
    private static final int              EDIT_TRACK_INFO_DIALOG_ID     = 2;

    /**
     * GET_TRACK_INFO_DIALOG_ID is the indeterminate progress dialog whose onPrepareDialog starts
     * the lookup; EDIT_TRACK_INFO_DIALOG_ID shows the result. Any other id, such as the 4 shown by
     * showTrackInfoError, goes to super.onCreateDialog.
     */
    private static final int              GET_TRACK_INFO_DIALOG_ID      = 3;

    // Expandable playlist file, which is cloned to external files for
    // use and maintenance.
    private static final String           PLAYLIST_RES_FILE             = "Radio99445/radio_playlist_27";

    // Local file to store our playlist.
    private static final String           PLAYLIST_FILE                 = "Radio99445_playlist.json";

    // Expandable playlist track arrays.
    private static final int              TRACK_FILES_RES_ID            = R.array.Radio99445_track_files;

    /**
     * The four arrays are used together: expandPlaylist passes their ids to the playlist manager,
     * onCreate builds the fixed playlist from them, and Playlist.isExpandable checks the types and
     * files arrays.
     */
    private static final int              TRACK_TITLES_RES_ID           = R.array.Radio99445_track_titles;

    private static final int              TRACK_DESCRIPTIONS_RES_ID     = R.array.Radio99445_track_descriptions;

    private static final int              TRACK_TYPES_RES_ID            = R.array.Radio99445_track_types;

    // Name of the file for cached audio media.
    private static final String           CACHE_DATA_FILE               = "audio_cache.dat";

    // Name of the file for merging our cached audio media.
    private static final String           MERGE_CACHE_FILE              = "Radio99445_cache.dat";

    // The preferences file for the activity.
    private static final String           AUDIO_ACTIVITY_PREFS_NAME     = "com.ixlevan.usaclassicrock.AudioActivity";

    private static boolean                AUTOPLAY_ENABLED              = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the argument "material".
     */
    private static AndromoActivity.ParentChecker parentChecker          = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate picks AccentColors.getDefault; the label for this id becomes the share
     * text fallback when no track text is available.
     */
    private int                           brandId                       = -1;

    /**
     * Offset of the track info scroll view, taken in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int                                   trackInfoScrollY;

    /**
     * The trackInfo text fields are filled by showTrackInfo, saved and restored across recreation,
     * and copied into the dialog by onPrepareDialog, which hides each section whose field is null
     * or empty.
     */
    String                                trackInfoTitle;

    String                                trackInfoAlbum;

    String                                trackInfoArtist;

    String                                trackInfoYear;

    String                                trackInfoShoutcast;

    String                                trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while a lookup is requested or running. It is
     * saved as "GettingTrackInfo", and onCreate treats a restored value as a track info request
     * still to finish.
     */
    AudioItem       pendingTrackItem;

    /**
     * Lookup task currently running; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask         trackInfoTask;

    /**
     * Uri of the last stream whose lookup failed with an answer other than its own uri; hasNewHtml
     * is false for that uri, so the next info request skips the lookup and shows the item alone.
     * Volatile, so a write from any thread is seen by the next read.
     */
    volatile String                       lastBadHtml;

    /**
     * Set when the resource arrays can be expanded; it picks loading over building in onCreate and
     * enables the refresh, onRestart and onStop save paths.
     */
    private boolean                       playlistExpandable;

    /**
     * True only for a fresh launch not opened from the notification. It is cleared as soon as a
     * play decision is made, in refreshPlaylistAdapter or onServiceConnected, so launch auto-play
     * is attempted at most once.
     */
    private boolean                       autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean                       configurationChanging;

    protected RecyclerView                recyclerView;

    protected LinearLayoutManager         layoutManager;

    /**
     * Refresh action item; null before the menu exists or when the menu removed it. Its action
     * view is expanded to act as the refresh progress indicator.
     */
    private MenuItem                      refreshMenuItem;

    /**
     * Remembers a refresh progress request made before the menu existed; onCreateOptionsMenu
     * replays it, and the flag is saved across recreation.
     */
    private boolean                       progressWhenReady;

    /**
     * Keeps the refresh item in the menu; set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean                       needRefreshAction;


    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, the OK button and cancel clear it, and it is saved so a recreated
     * activity loads the playlist with a maximum age of 0.
     */
    boolean                               showingTrackInfo;

    /**
     * UI playlist. PlaylistManagerReceiver replaces it on each loaded or expanded broadcast, and
     * onServiceConnected may swap in the service's own instance when the two are the same list.
     */
    private Playlist                      playlist;

    private AudioCacheBinding pendingCallback;

    /**
     * View references are found lazily through findViewById; onStop nulls trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private SeekBar                       seekBar;

    private TextView                      currentTimeView;

    private TextView                      trackTitleView;

    private ImageButton                   playButton;

    private ImageButton                   pauseButton;

    private ImageButton                   stopButton;

    /**
     * -1 means no pending ringtone request. Both values survive the permission rationale dialog
     * and the write-settings screen and are reset to -1 after every outcome.
     */
    private int                           pendingRequestCode            = -1;

    private int                           pendingItemIndex              = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType                    playerMode                    = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private Toast                         toast                         = null;

    /**
     * Replaced by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the text swatch.
     */
    private int                           toolbarColor                  = -536870913;

    private int                           toolbarTextColor              = -536870913;

    /**
     * serviceBound is set when the connection arrives; serviceBindPending is set before each
     * bindService call. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean                       serviceBound                  = false;

    private boolean                       serviceBindPending            = false;

    /**
     * The ringtone, notification and alarm flags start false and share starts true; each gates
     * both adding its menu item and acting on it.
     */
    private boolean                       ringtoneMenuEnabled           = false;

    private boolean                       notificationMenuEnabled       = false;

    private boolean                       alarmMenuEnabled              = false;

    private boolean                       shareMenuEnabled              = true;

    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean                       blinkVisible                  = false;

    /**
     * Created with the activity, so work posted to it runs on the thread that created the
     * activity.
     */
    private final Handler                 handler                       = new Handler();

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private AudioServiceReceiver          audioServiceReceiver;

    private SetRingtoneReceiver			ringtoneReceiver;

    private PlaylistManagerReceiver       playlistReceiver;

    private LocalBroadcastManager         broadcastManager;

    /**
     * Most recent sync task; startCacheSync cancels it before starting another, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask                 cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View                          trackInfoView;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it may be null, and uses
     * here check it directly or through isPlaybackActive.
     */
    private AudioService                  audioService;

    /**
     * Set from the cache binder; while it is null the menu actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService			audioCacheService;

    private boolean                       cacheBound;

    /**
     * Rotation of the default display, captured near the end of onCreate.
     */
    private int                           displayRotation               = -1;

    private int                           toolbarSwatch;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved; the stop handling compares it with the no_track string.
     */
    private String                        statusText;

    /**
     * Row to play from the "AutoPlayTrack" launch extra, -1 when absent. It takes priority over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int                           autoPlayTrack                 = -1;

    /**
     * Broadcast receiver for playback and track progress updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Called when our receiver has received a broadcast intent from
         * AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int position;
            String passedText;

            // Broadcasts are dropped unless this screen's playlist isSameAs the service's, so
            // playback of another playlist leaves these controls as they are.
            if (isPlaybackActive() == false)
                return;

            // Handle playback state change.
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action))
            {
                String passedState = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");

                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(passedState))
                {
                    case Preparing :
                        // While preparing, the title comes from the service, the pause button
                        // shows, the blink stops with the time forced visible, and the position
                        // resets to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing :
                        // updateNowPlayingUi schedules progressUpdater, which keeps the time
                        // moving while the service plays.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped :
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track text;
                        // a null statusText leaves the title as it is.
                        if (statusText != null)
                        {
                            if (statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused :
                        // Paused starts blinking the current time; the other handled states stop
                        // the blink.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default :
                        break;
                }

                // Rows are redrawn so their state follows playback; recyclerView is assigned in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The cache states follow the new playback state.
                startCacheSync();
            }
            // Handle playback position update.
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION is used unchanged as the seek bar progress and as the value
                // TimeFormatter formats; with no seek bar only the text updates.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            // Handle show text update.
            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                passedText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. A non-empty one is blanked
                // while the service is stopped and the title does not already show no_track,
                // matching the stop handling above.
                if (passedText == null || passedText.length() == 0)
                    passedText = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (statusText.equals(getString(R.string.no_track)) == false)
                                {
                                    passedText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(passedText);

            }
            // Handle track changed update.
            else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // Handle error update.
            else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action))
            {
                passedText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                // A null error message leaves the title unchanged.
                if (passedText != null)
                {
                    setTrackTitle(passedText);
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache status updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Registered in onStart for the playlist manager's loaded, not loaded, saved, expanded and
     * error actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Called when our receiver has received a broadcast intent from
         * PlaylistManager.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playlistIsSame;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String passedStatus;

            // Handle loaded playlist broadcast.
            if ("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service exists and has no
                // playlist or one that isSameAs the current UI list. For example, a bound service
                // with no playlist gives true, so the new list is handed over below.
                playlistIsSame = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // valueOf throws if REPEAT_MODE holds a name that is not a RepeatMode constant;
                // OFF is used when nothing is saved.
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getPlaylistMode();
                // The manager publishes its result through this static getter; a null result
                // leaves the current playlist untouched.
                newPlaylist = Radio99445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The loaded list replaces the UI playlist. Repeat comes from the saved
                    // REPEAT_MODE and shuffle from getPlaylistMode, whatever the saved file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index and playback state
                    // into the new list before refreshPlaylistAdapter may auto-play from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list, with the modes applied above, is set as the manager's
                    // current playlist and a SAVE is started.
                    savePlaylist();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null)
                    {
                        // If the service is paused on this list, the time starts blinking again,
                        // as the Paused state broadcast does.
                        if (isPlaybackActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }

                }
            }
            // Handle playlist not loaded broadcast.
            else if ("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the playlist is expanded from the resource
                // arrays instead; expandPlaylist also starts the refresh progress.
                expandPlaylist();
            }
            // Handle expanded playlist broadcast.
            else if ("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the loaded case, except that no save is started here, since
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // progress stops even when no playlist came back.
                playlistIsSame = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio99445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            // Handle saved playlist broadcast.
            else if ("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            // Handle error broadcast.
            else if ("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has a reaction, stopping the refresh progress; valueOf
                // throws on a status name that is not a PlaylistStatus constant.
                passedStatus = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (passedStatus != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(passedStatus);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING :
                            stopRefreshProgress();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
                                                   {
                                                       public void onServiceConnected(ComponentName className, IBinder service)
                                                       {
                                                           // The binder is cast to ServiceBinder and the
                                                           // service read from its serviceRef, which may give
                                                           // null; serviceBound is set either way.
                                                           audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                                                           serviceBound = true;

                                                           // Runs before the null check below and returns at
                                                           // once by itself when audioService is null.
                                                           updateNowPlayingUi();

                                                           if (audioService == null)
                                                               return;

                                                           // A service already paused on this list starts the
                                                           // blink here, as the Paused broadcast does.
                                                           if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                                                           {
                                                               if (blinkTimer != null)
                                                                   blinkTimer.start();
                                                           }

                                                           if (playlist == null || audioService == null)
                                                               return;

                                                           Playlist servicePlaylist = audioService.getPlaylist();

                                                           // A service with no playlist, or an empty one, is
                                                           // given the UI playlist with setAutoStart(false)
                                                           // before any play decision below.
                                                           if (servicePlaylist == null || servicePlaylist.size() == 0)
                                                           {
                                                               audioService.setPlaylist(playlist);
                                                               audioService.playerType = 3;
                                                               audioService.setAutoStart(false);
                                                           }
                                                           else
                                                           {
                                                               // Sync whatever playlist is loaded in the
                                                               // service to UI.
                                                               if (playlist.isSameAs(servicePlaylist))
                                                               {
                                                                   // The UI adopts the service's instance, so the
                                                                   // current index and state shown are the ones the
                                                                   // service uses, and the adapter is pointed at the
                                                                   // same object.
                                                                   playlist = servicePlaylist;

                                                                   audioService.playerType = 3;
                                                                   audioService.setAutoStart(false);

                                                                   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                                                                   if (adapter != null)
                                                                       adapter.setPlaylist(servicePlaylist);
                                                               }
                                                           }

                                                           // As in refreshPlaylistAdapter, auto-play starts only
                                                           // when the service is stopped, or is paused on a
                                                           // different playlist.
                                                           boolean autoPlayAllowed = audioService.isStopped()
                                                                   || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

                                                           // Example: launched with AutoPlayTrack 2 while the
                                                           // service is paused on this same list gives
                                                           // autoPlayAllowed false, so nothing plays, yet both
                                                           // auto-play requests are still cleared.
                                                           if (autoPlayTrack >= 0)
                                                           {
                                                               if (autoPlayAllowed)
                                                                   playTrackAt(autoPlayTrack);

                                                               autoPlayTrack = -1;
                                                               autoPlayOnStart = false;
                                                           }
                                                           // Attempt to start playback if enabled.
                                                           else if (autoPlayOnStart)
                                                           {
                                                               if (autoPlayAllowed)
                                                                   playTrackAt(0);
                                                               autoPlayOnStart = false;
                                                           }
                                                       }

                                                       // Only the flag is cleared; audioService keeps its
                                                       // last value until onDestroy.
                                                       public void onServiceDisconnected(ComponentName className)
                                                       {
                                                           serviceBound = false;
                                                       }
                                                   };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Switches the cache service to CACHE_DATA_FILE, then merges MERGE_CACHE_FILE, and
            // only after both calls starts a sync over the playlist.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile(CACHE_DATA_FILE);

            audioCacheService.loadAndMerge(MERGE_CACHE_FILE);
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // pendingCallback is dropped together with the connection.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Ticks alternate the time view between visible and hidden. The timer is started for the
     * Paused state and stopped, with the view forced visible, for other states and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run shows the service position as TimeFormatter text, or 0:00 when it reports -1, and
     * reposts itself one second later on the seek bar or the time view only while the service is
     * playing, so the loop ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             int position;

                                             // A null service ends the loop without reposting.
                                             if (audioService == null)
                                                 return;

                                             if (seekBar == null)
                                             {
                                                 position = audioService.getPosition();

                                                 if (position != -1)
                                                     setCurrentTimeText(TimeFormatter.format(position));
                                                 else
                                                     setCurrentTimeText("0:00");

                                                 if (audioService.isPlaying())
                                                     currentTimeView.postDelayed(progressUpdater, 1000);
                                             }
                                             else
                                             {
                                                 position = audioService.getPosition();

                                                 seekBar.setProgress(position);

                                                 if (position != -1)
                                                     setCurrentTimeText(TimeFormatter.format(position));
                                                 else
                                                     setCurrentTimeText("0:00");

                                                 if (audioService.isPlaying())
                                                     seekBar.postDelayed(progressUpdater, 1000);
                                             }
                                         }
                                     };

    /**
     * Clears the running task and pending item first, so a state save after this point does not
     * restore a fetch that has already finished. The dialog work is posted to the handler created
     * with the activity, so it runs on that thread whichever thread delivers the callback.
     */
    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync()
    {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // doInBackground reaches the activity only through this field, so it is set before
        // execute.
        cacheTask.radio = this;
        cacheTask.execute();
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        // The empty artist, album and year strings make onPrepareDialog hide those three sections.
        showTrackInfo(item, metadata, "", "", "");
    }

    // A failed lookup closes the progress dialog and shows the error dialog.
    private void showTrackInfoError()
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            // Dialog id 4 is not built by this class's onCreateDialog, so creating
                            // it falls to super.onCreateDialog.
                            showDialog(4);
                        }
                    });
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata, final String artist, final String album, final String year)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                    {
                        public void run()
                        {
                            // The progress dialog is removed rather than dismissed, so the next
                            // request builds it again before onPrepareDialog starts a new lookup.
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);

                            String shoutcast;

                            // A null result and the shared TrackInfo2.empty() instance are both
                            // treated as no metadata. Only the title and the item description are
                            // shown then.
                            if (metadata == null || metadata == TrackInfo2.empty())
                            {
                                trackInfoTitle = item.title;
                                shoutcast = "";
                            }
                            else
                            {
                                String lineSeparator = System.getProperty("line.separator");
                                String songTitle = metadata.getSongTitle();

                                // Example: item title "Station" and song title "Song" give
                                // "Station", an empty line, then "Song"; an empty song title
                                // leaves just "Station".
                                trackInfoTitle = (songTitle.length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                                // Five lines: online or offline by whether status is non-zero,
                                // then current and unique listeners, peak listeners, maximum
                                // listeners and bitrate, each from its own format string.
                                shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                            }

                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoDescription = item.description;

                            // A new result starts scrolled to the top; only a restored dialog uses
                            // a saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            // showDialog reuses the managed dialog, and onPrepareDialog copies the
                            // fields set above into it.
                            showDialog(EDIT_TRACK_INFO_DIALOG_ID);

                            hasNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Builds the share text as listening_to around the title. The item's album, artist and year
     * fields follow in that order in parentheses, skipping empty ones and joining with ", ". If
     * the item is shareable, its uri is appended after a space. For example, title "Song", album
     * "A", artist "B" and no year give "Song (A, B)". With an empty title only the uri is used,
     * and with neither, or a null item, the result is empty so callers use their fallback.
     */
    private String buildListeningToText(AudioItem item)
    {
        String text = "";
        String song;
        String album;
        String artist;
        String year;
        boolean haveAlbum;
        boolean haveArtist;
        boolean haveYear;

        if (item != null)
        {
            song = item.title;

            if (song != null && song.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    song += " (";

                    // Example with all three: title "Song", album "A", artist "B", year "1990"
                    // gives "Song (A, B, 1990)"; with only a year it is "Song (1990)".
                    if (haveAlbum)
                    {
                        song += album;

                        if (haveArtist)
                            song += ", " + artist;

                        if (haveYear)
                            song += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        song += artist;

                        if (haveYear)
                            song += ", " + year;
                    }
                    else if (haveYear)
                        song += year;

                    song += ")";
                }

                text = song;

                if (item.isShareable())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request before the permission check, because the rationale dialog and the system
     * permission prompt finish later and need the code and the row.
     */
    private void requestSetRingtone(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the rationale dialog goes first; OK requests the permission
            // with pendingRequestCode, while Cancel, back or outside dismissal clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Radio99445.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                }
                                else
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            // No rationale is needed, so the system prompt is shown directly and
            // onRequestPermissionsResult finishes the request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With storage permission already granted, the sound is set at once and the pending
        // request is cleared.
        switch (requestCode)
        {
            case RINGTONE_CODE :
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CODE :
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CODE :
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE no older than maxAgeMillis; the manager's
     * LOADED and NOT_LOADED broadcasts are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.action.LOAD", null, this,
                Radio99445_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The mode goes into the UI playlist and into the service's playlist, which may be the same
     * object, and is committed synchronously as PLAYLIST_MODE, the value getPlaylistMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode. It is committed as
     * REPEAT_MODE, which the playlist receiver applies to each newly loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by the which
     * value; the cancel listener covers back and outside dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while this list is the service's; exactly one
     * of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    // Returns true if the file for the given cache item exists.
    private boolean isCachedFileAvailable(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri except the last failed one; with lastBadHtml null, every non-null
     * uri counts.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Callers come here when canWriteSettings is false; OK opens the system write-settings screen
     * for this package and onActivityResult resumes, while Cancel or dismissal clears the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        }
                        else
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the current
    // track index in sync with the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist != null)
        {
            Playlist.isDebugEnabled();

            // When the service's list does not match the playlist field (in the receivers already
            // the new list) but isSameAs the new list, the service's current track is carried
            // over: its index is kept if it still holds the service's current item, otherwise the
            // item is searched by value and then by uri. Example: the service plays uri U at index
            // 4 and the new list holds U at 6, so index 6 becomes current.
            if (!currentPlaylist.matches(playlist))
            {
                // A service list that is a different playlist altogether is left in place and not
                // replaced.
                if (!currentPlaylist.isSameAs(newPlaylist))
                    return;

                int currentItemIndex = currentPlaylist.getCurrentIndex();

                if (currentItemIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        currentItemIndex = newPlaylist.indexOf(currentItem);

                        if (currentItemIndex == -1)
                            currentItemIndex = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                        currentItemIndex = -1;
                }

                // An index of -1 or one outside the new list leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentItemIndex))
                    newPlaylist.setCurrentIndex(currentItemIndex);
            }

            // Whenever the service had a list and this point is reached, the new list takes the
            // service's playback state.
            newPlaylist.playbackState = audioService.getState();
        }

        // Reached when the service had no list or the lists are the same playlist; playerType is
        // set to 3 as in every other hand-off here.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarTheme(int color)
    {
        int themeId;

        // -1 means take the text color of the toolbar_theme attribute; a theme id of 0 leaves
        // toolbarColor as it was.
        if (color == -1)
        {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            toolbarColor = color;

        toolbarTextColor = toolbarColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        // toolbarTextColor starts as toolbarColor and becomes the theme's secondary color for it
        // when a toolbar theme exists.
        if (themeId != 0)
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);

        // The play, pause and stop icons are tinted with SRC_IN, keeping their shapes, and the
        // title and time text take the same color.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(toolbarColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(toolbarColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for the ringtone type a phone radio; the first that fails shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int itemIndex, int ringtoneType)
    {
        AudioItem selectedItem = null;
        Intent intent;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // Handle no external storage available.
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the index on the UI playlist even if playback cannot start. Playback needs an adapter
     * item at the index and a service reference; the playlist goes to the service with
     * setAutoStart(false), then a play intent names the track.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes updateNowPlayingUi, which writes the title only when
            // this is null, fetch the new now-playing text.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI instead.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when no title view exists, so it is still saved and restored.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * Example: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before EXPAND starts, a builder result keyed by PLAYLIST_RES_FILE with the saved shuffle
     * mode and repeat OFF is set as the manager's current playlist; the resource array ids and
     * PLAYLIST_FILE go in the intent with SAVE_AFTER_EXPANDING true.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99445_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = PLAYLIST_RES_FILE;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio99445_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshProgress();
    }

    /**
     * Creates the adapter once with this activity as all three listeners, later only swaps its
     * playlist, then restores the saved scroll position. Nothing further happens until both a
     * playlist and a service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99445));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        boolean isSamePlaylist;

        if (autoPlayTrack >= 0)
        {
            isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Example: paused on this same list gives false, so the paused track is not
            // restarted.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else
        {
            // Without an auto-play request this returns before clearing autoPlayOnStart, which is
            // already false.
            if (!autoPlayOnStart)
                return;

            isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrackAt(0);
        }

        autoPlayOnStart = false;
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Order: saved PLAYLIST_MODE, then the UI playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Uses the per-activity preferences from getPreferences; a missing listIndex scrolls to the
     * top.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // The first fully visible row is stored; NO_POSITION, as when no row is fully visible,
        // stores 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);

                // The playlist's playback state name and current index are saved alongside when a
                // playlist exists.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the service reference is set and the UI
     * playlist isSameAs the service's.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M no grant is needed, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneAvailable()
    {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone,
        // which hides the ringtone entry and makes setRingtoneFor refuse it.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a progress indicator; before the menu exists the request
     * waits in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also drops any request still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Returns unless this list is the service's. For an active service the title is written only
     * when trackTitleView is null, the time shows the position or 0:00, and progressUpdater is
     * scheduled while playing; past the early return the buttons always follow isPlaying.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null || !isPlaybackActive())
            return;

        if (audioService.isActive())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();

            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else
            setCurrentTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is passed as the manager's current playlist rather than in the intent, which
     * carries only PLAYLIST_FILE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.action.SAVE", null, this,
                Radio99445_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio99445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id of each entry is the row position, which onContextItemSelected uses to find
        // the item; an invalid position adds nothing.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone radio, matching the check in setRingtoneFor.
        if (ringtoneMenuEnabled && isPhoneAvailable())
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio99445_activity_title);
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
        // Delegates to the shared static checker with "material".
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
        // Handle permission to write settings.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            // Only a grant on return resumes the stored request, and only when both the code and
            // the row are set; a refusal clears them.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestSetRingtone(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The parent still receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the UI playlist to the service and starts its current index, or 0 with no
        // playlist; with no service the click does nothing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while this list is playing there; otherwise they
            // only move the UI list's current index and redraw the rows, without starting
            // playback.
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                RecyclerView.Adapter adapter;

                if (playlist != null)
                {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                RecyclerView.Adapter adapter;

                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode rather than the playlist's, so it flips what
            // getPlaylistMode would report.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist or mode.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = true;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        AudioItem audioItem;
        Intent serviceIntent;

        // An item id of -1 carries no row and goes straight to the parent.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (groupId)
        {
            // Groups not listed go to the parent; each handled group returns true even when it did
            // nothing.
            default :
                success = super.onContextItemSelected(item);
                break;
            case PLAY_MENU_GROUP :
            case PLAY_SELECTED_MENU_GROUP :
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download-and-play builds an AudioService PLAY intent for the row, naming the
            // playlist id, the manager action prefix, the title and a pending intent to load
            // PLAYLIST_FILE, and wraps it in a PendingIntent. Request codes come from
            // IdGenerator.next, so pending intents from separate requests are kept apart by the
            // system rather than merged.
            case DOWNLOAD_MENU_GROUP :
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99445_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        Intent playlistLoadIntent = Radio99445_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent servicePlayPendingIntent =
                            PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (servicePlayPendingIntent != null)
                        {
                            // A bound cache service gets the pending intent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending intent as
                            // AUTOPLAY_INTENT starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, servicePlayPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", servicePlayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download with no play intent: through download() when bound, or a DOWNLOAD
            // intent with AUTOPLAY false otherwise.
            case QUEUE_DOWNLOAD_MENU_GROUP :
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            // Deletion works bound or not; cancelling below requires the bound service.
            case DELETE_DOWNLOAD_MENU_GROUP :
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownloadedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP :
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Without the settings grant, which canWriteSettings requires from Android M on, the
            // write-settings dialog comes first; otherwise requestSetRingtone checks storage
            // permission.
            case RINGTONE_MENU_GROUP :
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(RINGTONE_CODE, itemId);
                    else
                        requestWriteSettings(RINGTONE_CODE, itemId);
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP :
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(NOTIFICATION_CODE, itemId);
                    else
                        requestWriteSettings(NOTIFICATION_CODE, itemId);
                }

                break;
            case ALARM_SOUND_MENU_GROUP :
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestSetRingtone(ALARM_CODE, itemId);
                    else
                        requestWriteSettings(ALARM_CODE, itemId);
                }

                break;
            // Shares buildListeningToText for the row, falling back to listening_to with the brand
            // label when that is empty.
            case SHARE_MENU_GROUP :
                if (!shareMenuEnabled)
                    break;

                Intent intent = null;
                String text;

                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        text = buildListeningToText(audioItem);

                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AccentColors.getLabel(this, brandId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup for pendingTrackItem.
            case TRACK_INFO_MENU_GROUP :
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing.
            case PAUSE_MENU_GROUP :
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case STOP_MENU_GROUP :
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Reset stops playback when the row is the current one of the service's list, and in
            // either case sets the cached size to 0 if the cache service is bound; rows redraw
            // only when something changed.
            case RESET_MENU_GROUP :
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls stub is inflated before the buttons are looked up and given
        // listeners, and recyclerView and layoutManager exist before any refreshPlaylistAdapter
        // call below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99445_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as the inflated id keeps the inflated layout's own root id instead of
            // replacing it.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1)
            brandId = AccentColors.getDefault(this);

        boolean restoringTrackInfo = false;

        // Restores the track info state, status text and refresh flags written in
        // onSaveInstanceState; a restored pendingTrackItem also counts as restoring track info.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent createIntent = getIntent();

        if (createIntent != null)
        {
            autoPlayTrack = createIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = createIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh launch that did not come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Expand playlist and return if started manually.
        if (!Radio99445_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Reached only when the manager is not already loading or expanding.
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);

            // Start expanded update if expandable.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An expandable list is loaded from PLAYLIST_FILE with a maximum age of 86400000
                // ms, one day, or 0 when track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            // Just load the default resource.
            else
            {
                // A non-expandable list is built straight from the resource arrays with the saved
                // shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_RES_FILE;

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, TRACK_FILES_RES_ID, TRACK_TITLES_RES_ID,
                        TRACK_DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy nothing new starts; a fresh launch still works out the
            // refresh flags, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Radio99445_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 applies the toolbar theme's color until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog;

        switch (id)
        {
            case GET_TRACK_INFO_DIALOG_ID :
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the lookup and forgets the request, so a
                // later state save does not carry it over.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        });

                dialog = progressDialog;
                break;
            case EDIT_TRACK_INFO_DIALOG_ID :
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int button)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareActionVisible the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed on it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and drops the pending item and the service reference; unbinding
        // happens in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        Intent shareIntent;
        AudioItem audioItem;
        String shareText;
        String title;

        switch (item.getItemId())
        {
            case R.id.refresh :
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the parent also receives them.
            case R.id.shuffle_mode_on :
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off :
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items need a playlist; without one they fall through to the parent.
            case R.id.repeat_mode_off :
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share :
                shareText = "";

                // With an active service the share text is its now-playing text, unless that
                // equals the no_track string, followed by the current item's uri if shareable;
                // otherwise the UI list's current item is described with buildListeningToText. An
                // empty result falls back to the brand label.
                if (audioService != null && audioService.isActive())
                {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    audioItem = playlist.getCurrentItem();

                    shareText = buildListeningToText(audioItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AccentColors.getLabel(this, brandId));

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop :
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default :
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        AudioItem audioItem;
        TextView textView;
        View headingView;
        View lineView;
        TextView bodyTextView;
        ScrollView scrollView;

        switch (id)
        {
            case EDIT_TRACK_INFO_DIALOG_ID :
                // Fills the dialog only while showingTrackInfo is set and the view exists. Each
                // section's heading, divider and text are shown together when its field is
                // non-empty and hidden together otherwise.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(trackTitle);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                bodyTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (bodyTextView != null)
                    {
                        bodyTextView.setText(trackInfoArtist);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (bodyTextView != null)
                        bodyTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (bodyTextView != null)
                    {
                        bodyTextView.setText(trackInfoAlbum);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (bodyTextView != null)
                        bodyTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (bodyTextView != null)
                    {
                        bodyTextView.setText(trackInfoYear);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (bodyTextView != null)
                        bodyTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (bodyTextView != null)
                    {
                        bodyTextView.setText(trackInfoShoutcast);
                        bodyTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (bodyTextView != null)
                        bodyTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (bodyTextView != null)
                    {
                        bodyTextView.setText(trackInfoDescription);
                        bodyTextView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the text is laid out;
                            // trackInfoScrollY is read when the post runs.
                            scrollView.post(new Runnable()
                                {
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
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (bodyTextView != null)
                        bodyTextView.setVisibility(View.GONE);
                }

                break;
            case GET_TRACK_INFO_DIALOG_ID :
                audioItem = pendingTrackItem;

                // With no pending item the progress dialog is removed on a later handler turn
                // rather than during its own preparation.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                }
                            });
                    }
                    break;
                }

                final AudioItem originalItem = audioItem;

                // Create and start a new get info task.
                if (audioItem.type.isLiveStream())
                {
                    // A stream is queried only when its uri is not the last failure; otherwise its
                    // info shows without metadata.
                    if (hasNewHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;

                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
                        {
                            @Override
                            public void onComplete(String artist, String album, String year, String html)
                            {
                                // The returned html is parsed into TrackInfo2 for the status,
                                // listener and bitrate lines.
                                showTrackInfo(originalItem, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html)
                            {
                                // A stream that gave no answer (its own uri back) may be tried
                                // again and shows the item alone; any other failure is kept in
                                // lastBadHtml, so the next request shows the item alone.
                                if (originalItem.uri.equals(html))
                                {
                                    lastBadHtml = null;
                                    showTrackInfo(originalItem, TrackInfo2.empty());
                                }
                                else
                                {
                                    lastBadHtml = originalItem.uri;
                                    showTrackInfoError();
                                }
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                }
                else
                {
                    pendingTrackItem = audioItem;
                    TrackInfoTaskCallback callback = new TrackInfoTaskCallback()
                            {
                                @Override
                                public void onComplete(String artist, String album, String year, String html)
                                {
                                    showTrackInfo(originalItem, TrackInfo2.empty(), artist, album, year);
                                }

                                @Override
                                public void onError(String html)
                                {
                                    showTrackInfoError();
                                }
                            };

                    // Other items use AssetInfoTask for app assets and RemoteInfoTask otherwise;
                    // both report artist, album and year, which are shown with empty metadata.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            // The asset path is the uri, prefixed by the playlist folder and a
                            // slash when the folder is non-empty; folder "music" and uri "a.mp3"
                            // give "music/a.mp3".
                            String filePath = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened shows the item without artist details
                            // instead of the error dialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                showTrackInfo(originalItem, TrackInfo2.empty());
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            default :
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // If request is cancelled, the result arrays are empty.
            case RINGTONE_CODE :
                // Only a first result of PERMISSION_GRANTED sets the sound, using the row stored
                // in pendingItemIndex.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CODE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CODE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including results for other codes.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable list re-checks the manager status: EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio99445_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when non-null, and onCreate reads its presence as a
        // lookup to resume.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindPending)
        {
            // Binding uses the START action with PLAYER_TYPE 3; serviceBindPending blocks a second
            // bind until onStop clears it.
            serviceBindPending = true;

            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's result, so a bind that fails is tried again on the next
        // onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers go through LocalBroadcastManager, so they get only this process's broadcasts,
        // and each is registered only while its field is null, so repeated starts do not register
        // twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99445.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // On the first start the service is not yet connected and this returns at once;
        // onServiceConnected repeats it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop only for an expandable list while the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Radio99445_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The running sync is cancelled and dropped; the cache connection starts a new one after
        // the next bind.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blinking stops here; onServiceConnected starts it again after the next onStart
        // binds.
        if (blinkTimer != null)
        {
            blinkTimer.stop();

            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // A bind that is still pending is unbound too, so the next onStart binds again.
        if (serviceBound || serviceBindPending)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and drops a request still waiting for the menu.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch)
    {
        // A swatch of -1 leaves the controls background unchanged; the text swatch goes to
        // applyToolbarTheme, where -1 means the theme color.
        if (swatch != -1)
        {
            toolbarSwatch = swatch;

            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);

            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarTheme(textSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Syncs the audio cache status to the playlist.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity this task reads from; startCacheSync sets it before execute.
         */
        Radio99445 radio;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            int trackCount;
            int i;
            boolean result = false;
            CacheItem cacheItem;
            AudioItem audioItem;
            AudioItem currentAudioItem;
            boolean isSamePlaylist;
            String uri;
            // Read once, so a list swapped on the main thread does not change this pass.
            Playlist playlist = radio.playlist;

            // Nothing is done without a playlist and a bound cache service; the result then stays
            // false and no redraw follows.
            if (playlist != null && radio.audioCacheService != null)
            {
                // Both settings are read once per pass.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    // isSamePlaylist decides whether any row can be the current one.
                    isSamePlaylist = playlist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service is playing
                    // another playlist, so isCurrent below is false for every row.
                    currentAudioItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = playlist.size();

                    // The loop checks isCancelled before each item, so a cancelled pass stops
                    // between items and keeps the changes already made.
                    for (i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        uri = audioItem.uri;

                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                        if (radio.audioCacheService.hasItem(uri))
                        {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);

                            // A persistent entry keeps its flag only while kept cached and while its
                            // cached file still exists. Otherwise the flag is dropped.
                            if (cacheItem.persistent)
                            {
                                if (!(keepCached && radio.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setItemPersistent(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded, non-persistent entry becomes persistent when kept
                                // cached with its file present, and otherwise drops back to NONE.
                                // Example: keep-cached off gives NONE.
                                if (keepCached && radio.isCachedFileAvailable(cacheItem.fileName))
                                    radio.audioCacheService.setItemPersistent(uri, true);
                                else
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            // state comes from the cacheItem fetched before the updates above, not
                            // from a new read.
                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED entry is restarted only with auto-download on, and never for streams
                            // or items that cannot be downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    // Restart any interrupted downloads.
                                    radio.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrent))
                            {
                                // A row marked playing or streaming that is not the service's
                                // current item is set to STOPPED.
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current row takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state it is left as it
                        // is.
                        if (isSamePlaylist && isCurrent)
                        {
                            CacheItem.CacheState status;

                            if (radio.audioService.isPlaying())
                            {
                                status = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (radio.audioService.isPaused())
                                status = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            radio.audioCacheService.setItemStatus(uri, status);

                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a playback service only the persistent and downloaded rules run, and
                    // no playback states are touched.
                    trackCount = playlist.size();

                    for (i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        uri = audioItem.uri;

                        if (radio.audioCacheService.hasItem(uri))
                        {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);

                            if (cacheItem.persistent)
                            {
                                if (keepCached && radio.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                radio.audioCacheService.setItemPersistent(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (keepCached && radio.isCachedFileAvailable(cacheItem.fileName))
                                    radio.audioCacheService.setItemPersistent(uri, true);
                                else
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            result = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object cacheChanged)
        {
            // Rows are redrawn only for an uncancelled pass that changed something; the boolean
            // returned by doInBackground arrives boxed and is unboxed here.
            if (!isCancelled() && (Boolean)cacheChanged && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
