/*
 * Runs a radio station list screen. It builds or loads a playlist of tracks and shows it in a
 * RecyclerView. It controls playback by binding to AudioService and sending it intents, most of
 * which carry player type 3. A second binding to AudioCacheService lets CacheSyncTask bring each
 * track's cache entry into line with the playback state on a background thread. Local broadcasts
 * from the audio service, the ringtone service and the playlist manager are registered in onStart
 * and unregistered in onStop, where both bindings are released too. Autoplay waits in
 * autoPlayTrack and autoPlayPending until the playlist and the bound service both exist, whichever
 * comes last.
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, and PlaylistAdapter
 * calls back into it for row taps (onItemClick) and row context menus (onCreateItemContextMenu).
 */
public class Radio99428 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the color as not yet chosen, and onCreate then replaces it with
     * AccentColors.getDefault. Its label from AccentColors.getLabel is the fallback text when
     * there is nothing else to share.
     */
    int accentColor = -1;

    /**
     * Static, so every instance of this activity uses one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the track it was made for are
     * kept here while a permission dialog or the system settings screen is open. The callbacks
     * read them back, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Created lazily by showToast and then reused, so a new quick message changes the text of the
     * same Toast object instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Comes from the binder in onServiceConnected and is cleared in onDestroy. Most callers check
     * it for null, because buttons and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and stays true until onStop. onStart binds only when both are false, which keeps a
     * second bind from starting while the first is in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Copy of the title shown in the controls. It is saved in instance state and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleText;
    private TextView timeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * ARGB values with alpha 0xdf. setToolbarButtonColors overwrites them from the toolbar theme
     * or from the swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarSecondaryColor = 0xdfffffff;
    private AudioServiceReceiver audioReceiver; // get information from the service
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Contextual menu assignments
     */
    private boolean ringtoneEnabled = false; // context menu available to set ringtone
    /**
     * These flags, along with ringtoneEnabled above, decide what onCreateItemContextMenu adds for
     * groups 1 to 4. onContextItemSelected checks them again, so those menu entries do nothing
     * while their flag is off.
     */
    private boolean notificationEnabled = false; // context menu available to set notification
    private boolean alarmEnabled = false; // context menu available to set alarm sound
    private boolean shareEnabled = true; // context menu available to share a track (default on)
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareMenuEnabled = true; // display Share option on more options menu

    /**
     * The blinker runnable flips this flag on each tick to alternate the time text between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper. Track info callbacks
     * use it to move dialog and toast work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no explicit
     * track was asked for.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;

    // Audio cache service
    private AudioCacheService audioCacheService;

    /**
     * On connect, the activity and the service agree on one playlist object and any pending
     * autoplay is resolved. On disconnect, only serviceBound is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds its service through serviceRef, so audioService can come back null;
            // the checks that follow allow for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Title, time text and play/pause buttons are synced before the paused check below, so
            // the time text the blinker flashes is already up to date.
            syncPlaybackState();

            // When the service is paused on this playlist, the time display starts blinking, just
            // as it does when a Paused broadcast arrives.
            if ((audioService != null) && (isPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is handed this activity's playlist.
                // Auto start is switched off so that nothing plays just because the playlist
                // changed.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are cleared so a later reconnect does not start playback again. As
                // in refreshPlaylistView, playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean canAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here. audioService keeps its last reference until
            // onDestroy, and serviceBinding keeps its value until onStop.
            serviceBound = false;
        }
    };
    /**
     * Binds the download cache. On connect it loads cache data and starts a sync pass; on
     * disconnect it clears cacheBound and pendingAction.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Both calls finish before startCacheSync runs, so the sync pass sees the cache only
            // after the shared file and this activity's own cache file have been processed.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99428_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingAction is dropped together with the binding.
            cacheBound = false;
            pendingAction = null;
        }
    };
    /**
     * Each tick sets visibility from blinkVisible and then flips it. Starting from false, the
     * first tick hides the time text and the second shows it again. That is why the code that
     * stops the blinker also makes the text visible explicitly.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                // Blink the time display
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position every second, writes it to the seek bar (if there is one) and to
     * the time text, and reposts itself only while the service reports isPlaying. A pause or stop
     * therefore ends the loop after one more update.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none, and the time text then shows
                    // "0:00" instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // With no seek bar, the ticker is posted on the time text view instead. onStop
                    // removes callbacks from both views, so either kind of post is cancelled
                    // there.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding pendingAction;
    /**
     * The sync pass currently running, if any. startCacheSync cancels it before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefresh is true, and null otherwise. The refresh
     * animation methods check it for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private View trackInfoView;
    /**
     * True when the playlist can be expanded from its sources. In that case the refresh item stays
     * in the options menu.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is open. onCreate reads it when choosing the
     * playlist load age, and instance state saves it so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Saved as "GettingTrackInfo", so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the URI of a live stream whose metadata fetch ended in onError with an html value
     * different from that URI. isNewHtml then returns false for that stream, so the next request
     * shows empty info without fetching again.
     */
    volatile String lastHtml;
    /**
     * Whether the playlist is built by the playlist manager service (loaded from file or expanded)
     * rather than directly from resources. onStop, onRestart and onCreate branch on it.
     */
    private boolean playlistExpandable;
    /**
     * True when this launch should start track 0 by itself: a fresh start that did not come from a
     * notification.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a non-configuration instance, and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * Returns "radio_event", since "Radio" lowercases to "radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "Song", artist "Artist" and year "1970" with a URI
     * give "Song (Artist, 1970)", a space, then the URI. An item without a title uses its URI
     * alone. The result is wrapped in the listening_to string, or is empty when there is neither.
     */
    private String getAudioDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSpecified = ((artist != null) && (artist.length() > 0));
                boolean albumSpecified = ((album != null) && (album.length() > 0));
                boolean yearSpecified = ((year != null) && (year.length() > 0));

                if (artistSpecified || albumSpecified || yearSpecified) {
                    title += " (";

                    if (artistSpecified) {
                        title += artist;

                        if (albumSpecified) {
                            title += ", " + album;
                        }

                        if (yearSpecified) {
                            title += ", " + year;
                        }
                    } else if (albumSpecified) {
                        title += album;

                        if (yearSpecified) {
                            title += ", " + year;
                        }
                    } else if (yearSpecified) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is added only for shareable items, so a non-shareable track shares just
                // its title and details.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            } else {
                // An untitled item uses its URI whether or not it is shareable.
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // getString formats the description into the listening_to resource. With no title and no
        // URI, the empty string comes back unwrapped, and callers treat that as "nothing to
        // share".
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * "Playing" here means the service holds a playlist isSameAs this one, whether audio is
     * running or not. Most UI updates and broadcasts are limited to that case.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The view is looked up on first use and cached in timeText. If the layout lacks it, the text
     * is dropped.
     */
    private void setTimeText(String text) {
        if (timeText == null) timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) timeText.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still stores the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setText(title);
    }

    /*
     * Sync media player settings and playback button states.
     */
    private void syncPlaybackState() {
        // Does nothing unless the service holds this playlist, so controls are not overwritten
        // with the state of another screen's playback.
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is only filled in when the cached view reference is null. playTrack
                // and onStop null that reference, which forces the next sync to refresh the title.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // The progress ticker is started only while audio is actually playing. A paused or
                // preparing service gets a single time update instead.
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Exactly one of play and pause is visible. Play shows unless the service is playing and holds
     * this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = ((!isPlaying) || (!isPlaylistPlaying()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) pauseButton.setVisibility(View.GONE);
            else pauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void setToolbarButtonColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            // The text color comes from the toolbar_theme attribute. If the attribute does not
            // resolve, toolbarTextColor keeps its previous value (initially 0xdfffffff).
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // The secondary color starts equal to the text color and is replaced by the theme's
        // secondary color when the theme resolves.
        toolbarSecondaryColor = toolbarTextColor;

        int defaultThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (defaultThemeResId != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
                    this, defaultThemeResId), toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but paints it entirely in the toolbar text
            // color.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Is external storage mounted for writing?
     *
     * @return {@code true} if so
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so only M and later need the system
     * settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Determine if a telephony is available
     *
     * @return {@code true} if phone is available to receive calls
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE is what devices
        // without a voice radio report, and those cannot set a call ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this app; onActivityResult (code 50) resumes with the stored request and track.
     * Cancel, or dismissing the dialog, clears them.
     */
    private void requestWriteSettingsAccess(int request, int track) {
        pendingRequestCode = request;
        pendingRequestTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package: URI tells the settings screen which app's toggle to show.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        // Request code 50 is the value onActivityResult matches to resume the
                        // ringtone request.
                        startActivityForResult(intent, 50);
                        break;

                    // Both buttons share one listener, so the negative button and any other value
                    // fall through to clearing the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Set the currently chosen ringtone.
     *
     * @param trackPosition Position of track within list
     * @param ringtoneType  Type of the ringtone; 1 for ringtone, 2 for notification, 4 for alarm
     */
    private void setRingtoneForTrack(int trackPosition, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony present or a non-ringtone type. Each failure shows a long toast. On
        // success, SetRingtoneService gets the item, the playlist folder and the type (1, 2 or 4),
        // which are the values getRingtoneTypeLabel accepts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A call ringtone needs telephony. Notification and alarm sounds can still
                        // be set on devices without a phone.
                        if ((hasTelephony()) || (ringtoneType != 1)) {
                            // Launch IntentService to set selected ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the currently chosen ringtone, but ask for permission to write to file first, if needed.
     *
     * @param request       Permission request code
     * @param trackPosition Position of track within list
     */
    private void setRingtoneWithPermission(int request, int trackPosition) {
        pendingRequestCode = request;
        pendingRequestTrack = trackPosition;

        // Pending values are stored before the permission check, so the asynchronous paths
        // (rationale dialog and system request) can find the track in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android says an explanation is due. Otherwise
            // the system prompt opens directly with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals request here, so the permission result
                                // arrives under the same code, 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio99428.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2, and alarm 3 to type 4.
            switch (request) {
                // Ringtone
                case 1: {
                    setRingtoneForTrack(trackPosition, 1);
                    break;
                }

                // Notification sound
                case 2: {
                    setRingtoneForTrack(trackPosition, 2);
                    break;
                }

                // Alarm sound
                case 3: {
                    setRingtoneForTrack(trackPosition, 4);
                    break;
                }

                default:
                    break;
            }

            // Only the path that has permission already clears the pending pair here. The dialog
            // and request paths clear it in their own callbacks.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Show dialog requesting specific permission
     *
     * @param requestPermission    Permission request message
     * @param clickListener        Dialog click listener
     * @param dismissListener      Dialog dismiss listener
     */
    private void showPermissionDialog(String requestPermission, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener dismissListener) {
        // The same click listener is passed for OK and Cancel, and its switch on which tells them
        // apart.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestPermission)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(dismissListener)
                .create().show();
    }

    /**
     * The mode is applied to both the activity's playlist and the service's playlist, which can be
     * different objects, and is stored under PLAYLIST_MODE as the enum name. That lets
     * getPlaybackOrder read it back with valueOf. A null or empty message skips the toast, as the
     * options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter, the local playlist directly. The
        // REPEAT_MODE value is read back when a loaded or expanded playlist arrives.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four parallel resource arrays and
     * save it to Radio99428_playlist.json. A PLAYLIST_EXPANDED or ERROR broadcast ends the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99428_PlaylistManager.class);
        // Configured with the key, the automatic source, the current shuffle order and repeat OFF.
        // The PLAYLIST_EXPANDED handler later replaces repeat and shuffle with the stored
        // preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio99428/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, the same value onCreate gives a playlist built directly from
        // resources.
        expander.id = getClass().getName();

        // The built playlist goes to the manager's static holder before startService, so it is in
        // place by the time the intent is sent.
        Radio99428_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99428_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99428_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99428_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99428_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99428_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only given the new playlist on later calls.
     * Scroll position is restored, and then any pending autoplay is resolved if the service is
     * bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio99428));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls to the index that saveListState stored before a refresh or pause, so the list
        // does not jump to the top after reloading.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Autoplay only fires when the service is stopped, or is paused on a different
            // playlist. Playback that is already running is never interrupted. If the playlist or
            // the service is still null, the flags stay set and onServiceConnected handles them.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistMatch))) {
                    playTrack(autoPlayTrack);
                }

                // Both branches fall through to clear autoPlayPending, so an explicit track also
                // cancels the default start at track 0. When neither flag is set, the method
                // returns before that point.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistMatch))) {
                    playTrack(0);
                }
            } else return;

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, kept apart from the activity-private
     * preferences used by saveListState.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the activity playlist's mode, then the service's
     * mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
        // setShuffleMode stores mode.name(), which reads back without error.
        if (storedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Without a saved index the list starts at position 0.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Show a quick toast message at the bottom of the screen.
     *
     * @param message Toast message
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text, and later calls only change its text.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * that is stored as 0. These values go to the activity-private preferences, not the shared file
     * from getAppPreferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state and current index are stored in the same commit as the
                        // scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        boolean needInit = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needInit = false;
        }

        // When the menu item does not exist yet, the request is remembered, and
        // onCreateOptionsMenu starts the animation once refreshMenuItem is set.
        startProgressWhenReady = needInit;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager's static holder, then asks it to write
     * Radio99428_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.SAVE", null, this,
                Radio99428_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99428_playlist.json");
        Radio99428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded or expanded playlist in the service without losing the service's
     * place in it. For example, if the service's current item sits at index 5 of the new list
     * while its own index is -1, newPlaylist gets current index 5 and the service's playback state
     * before it is set.
     */
    private void setPlaylistForService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // A service with no playlist gets the new one as it is, with no index or state carried
            // over.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                if (!servicePlaylist.matches(this.playlist)) {
                    // Neither the previous nor the new playlist is playing
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // The service's current index is trusted only while it still points at the
                    // item the service reports as current.
                    int trackToPlay = servicePlaylist.getCurrentIndex();

                    // If service playlist has no current track,
                    // look up the playing item in the new playlist
                    if ((trackToPlay == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(trackToPlay),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // The item is searched by object first and then by URI, because a
                            // reloaded playlist can hold new objects for the same tracks.
                            trackToPlay = newPlaylist.indexOf(currentItem);

                            if (trackToPlay == -1) {
                                trackToPlay = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }

                    // An index that is not found (-1) is not applied, and newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackToPlay)) newPlaylist.setCurrentIndex(trackToPlay);
                }

                // Copying the service state keeps the row markers and play/pause buttons in line
                // with what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFilePresent(String path) {
        return ((audioCacheService != null) && (path != null) && (path.length() > 0) &&
                (new File(audioCacheService.getFilePath(path)).exists()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index (onCreateItemContextMenu passes the track as the
        // id), and the group id picks the action.
        int itemNumber = item.getItemId();

        if (itemNumber != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                // showDialog(3) brings up the progress dialog. onPrepareDialog then starts the
                // fetch for pendingTrackItem.
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemNumber);

                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Set as ringtone
                case 1: {
                    if (ringtoneEnabled) {
                        // With write-settings access, the flow goes straight to the storage
                        // permission step. Otherwise the settings screen comes first, and
                        // onActivityResult continues with the same request and track.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemNumber);
                        } else {
                            requestWriteSettingsAccess(1, itemNumber);
                        }
                    }
                    break;
                }

                // Set as notification sound
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemNumber);
                        } else {
                            requestWriteSettingsAccess(2, itemNumber);
                        }
                    }
                    break;
                }

                // Set as alarm sound
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemNumber);
                        } else {
                            requestWriteSettingsAccess(3, itemNumber);
                        }
                    }
                    break;
                }

                // Share this audio item
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemNumber);

                            if (selectedItem != null) {
                                String audioDescription = getAudioDescription(selectedItem);

                                // When the item yields no text, the share falls back to
                                // listening_to wrapped around the accent color's label.
                                if (audioDescription.length() == 0) {
                                    audioDescription = getString(R.string.listening_to,
                                            AccentColors.getLabel(this,
                                                    accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    break;
                }

                // Cache this audio item and play it afterwards
                case 11: {
                    // Only downloadable, non-live items are cached. When the download finishes, a
                    // PLAY intent for this track in this playlist goes to AudioService as a
                    // PendingIntent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);

                        if ((audioItem != null) && (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            // A fresh request code for each tap keeps PendingIntents from being
                            // merged, because PendingIntent identity ignores extras.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemNumber);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99428_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }

                            // Also carries a PendingIntent that reloads the playlist from its JSON
                            // file.
                            Intent loadIntent = Radio99428_PlaylistManager.createLoadIntent(this,
                                    "Radio99428_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service with the URI and the autoplay intent
                                // as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Cache this audio item (but don't play it)
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);

                        if ((audioItem != null) && (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            // The same choice as above: a direct call when bound, otherwise a
                            // DOWNLOAD intent, here with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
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

                // Cancel downloading of this audio item
                case 13: {
                    // Cancelling needs the bound cache service; with no binding the selection does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemNumber);

                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(itemNumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    // Acts only when the selected row is the current track of the playlist the
                    // service holds. Auto start is switched off before the pause intent is sent.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }

                // Stop
                case 17: {
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemNumber))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }

                // Reset the cached size of this item
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean modified = false;

                        // The current track is stopped before its cached size is reset. Either way
                        // the list is redrawn so the row shows the reset size.
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemNumber))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemNumber), 0);
                            }

                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemNumber), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete this audio item from the cache
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);

                        if (audioItem != null) {
                            // Without a binding, a DELETE intent asks the cache service to remove
                            // the file. With one, the call is made directly.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteDownloadedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Group ids not handled here go to the superclass. Handled ones return true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Parent reachability is decided by the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAccess.
        // canWriteSettings is checked again because the user may come back without granting
        // access.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If access was granted, the flow goes on to the storage permission step with the
                // stored request and track.
                if ((pendingRequestCode != -1) && (pendingRequestTrack != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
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
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // The service gets this playlist before PLAY. The intent carries the playlist's
                // current index, which is -1 if no track has been chosen.
                if ((audioService != null) && (playlist != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlaylistPlaying()) {
                    // Send PREVIOUS command to Service
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    // Send NEXT command to Service
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle is based on getPlaybackOrder, which reads the stored preference
                // first, not the playlist's field.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99428_activity_title);

        // The radio control bar is inflated into the music_controls stub before the buttons are
        // looked up, because the buttons live in that layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View controlsView = musicControlsStub.inflate();

            // If inflation produces no view, the stub is hidden.
            if (controlsView == null) musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) stopButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that content changes do not resize the list view
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AccentColors.getDefault(this);

        Intent intent = null;
        boolean fetchingTrackInfo = false;

        // Restores the track info dialog fields, the title text, the pending refresh animation and
        // the playlist flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means an info fetch was running when the activity was
            // destroyed.
            if (pendingTrackItem != null) fetchingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written into the controls right away, before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation (savedInstanceState present) and launches from a notification do not start
        // playback by themselves.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // While the manager is already loading or expanding, its broadcast delivers the playlist,
        // so no second request is sent.
        if (!Radio99428_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99428_track_types, R.array.Radio99428_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // The maximum age of the saved playlist is 86400000 ms (24 hours), or 0 when a
                // track info dialog is shown or being fetched.
                long maxAgeMillisecs = ((showingTrackInfo) || (fetchingTrackInfo)) ?
                        0 : 86400000L;

                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, and
                // the list is shown without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Radio99428/radio_playlist_10";

                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio99428_track_files,
                        R.array.Radio99428_track_titles,
                        R.array.Radio99428_track_descriptions,
                        R.array.Radio99428_track_types
                );
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. On recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio99428_track_types, R.array.Radio99428_track_files);
            }

            // Resumes the refresh animation if an expansion from an earlier instance is still
            // running.
            if (Radio99428_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        setVolumeControlStream(3);

        // Try loading an ad into the content ad placeholder layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        setToolbarButtonColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog ids: 3 is the spinner shown while info is fetched, 2 shows the fetched info.
        switch (id) {
            // Getting track information
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner cancels the fetch and clears the item. removeDialog(3)
                // throws the managed dialog away, so the next showDialog(3) creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            // Showing track information
            case 2: {
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel means the dialog is no longer
                                // counted as showing when instance state is saved.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when
        // shareMenuEnabled is false.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists. Any animation requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the item as the activity goes away. The service
        // binding was already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // result true means the item is handled here. Otherwise the item also goes to
        // super.onOptionsItemSelected, as the shuffle items always do.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;
            }

            case R.id.share: {
                String currentTrack = "";

                // While the service is active, the share text is the now-playing text (without the
                // no_track placeholder) plus the item URI when shareable. Otherwise the playlist's
                // current item is described, and failing both, the accent color label is used.
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }

                        currentTrack += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current track, and the share then falls to the
                    // accent color label.
                    if (playlist.getCurrentIndex() != -1) {
                        currentTrack = getAudioDescription(playlist.getCurrentItem());
                    }
                }

                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to,
                            AccentColors.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);

                startActivity(intent);
                result = true;
                break;
            }

            // This screen has no current-track navigation; the item always shows the
            // no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            // Returning false lets the superclass also see the shuffle selection after the mode is
            // stored.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else result = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else result = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else result = false;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll index, playback state and current track in preferences
        // for the next visit.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled from the trackInfo fields. Each empty section hides its heading,
        // separator line and text, so the dialog shows only the details that exist.
        if (dialogId == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted, so it runs after layout has measured the
                            // description and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 chooses how info is fetched: live streams use StreamMetadataTask, assets
            // use AssetInfoTask, and anything else uses RemoteInfoTask. With no pending item, the
            // spinner is just removed.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream recorded in lastHtml is not fetched again and gets empty info
                    // straight away.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamMetadataTask metadataTask
                                = new StreamMetadataTask(
                                new TrackInfoTaskCallback() {
                                    @Override
                                    public final void onComplete(String artist, String album, String year, String html) {
                                        // The html text is parsed into listener and bitrate
                                        // figures for the shoutcast section.
                                        showTrackInfo(audioItem, TrackInfo2.parse(html));
                                    }

                                    @Override
                                    public final void onError(String html) {
                                        // A stream that answered without a status page is not
                                        // asked again; one that did not answer may be.
                                        if (!audioItem.uri.equals(html)) lastHtml = audioItem.uri;
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                }
                        );

                        // Stored so the spinner's cancel listener and onDestroy can cancel it.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = audioItem;

                // The asset and remote fetches share this callback. Dialog and toast work is
                // posted through handler, which runs it on the main thread.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    if (info != null) {
                                        // Missing details become empty strings, so onPrepareDialog
                                        // hides those sections. The title falls back to the item's
                                        // own title.
                                        trackInfoTitle = ((info.title != null) &&
                                                (info.title.length() > 0)) ? info.title : audioItem.title;
                                        trackInfoAlbum = ((info.album != null) && (info.album.length() > 0)) ?
                                                info.album : "";
                                        trackInfoArtist = ((info.artist != null) && (info.artist.length() > 0)) ?
                                                info.artist : "";
                                        trackInfoYear = ((info.year != null) && (info.year.length() > 0)) ?
                                                info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    } else {
                                        Toast.makeText(Radio99428.this, getString(R.string.could_not_get_track_info_format,
                                                audioItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    pendingTask = assetInfoTask;

                    try {
                        String filename = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;

                        // Assets live under the playlist folder when one is set. For example,
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        if ((folder != null) && (!"".equals(folder))) {
                            filename = folder + "/" + filename;
                        }

                        // openFd throws IOException when the asset cannot be opened, for example a
                        // compressed one. The catch turns that into the failure toast.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio99428.this,
                                            getString(R.string.could_not_get_track_info_format, audioItem.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Without an item there is nothing to fetch, so the spinner is closed on the next
            // main-loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 map to ringtone types 1, 2 and 4. An empty grantResults array, which
        // happens when the request is interrupted, counts as a denial.
        switch (requestCode) {
            // Ringtone
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRequestTrack, 1);
                }

                break;
            }

            // Notification sound
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRequestTrack, 2);
                }

                break;
            }

            // Alarm sound
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRequestTrack, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared on every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back to an expandable playlist, the manager's last status decides the step:
        // EXPANDED expands again, SAVED reloads the file with a 24-hour age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio99428_PlaylistManager.getStatus(this);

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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets a recreated activity know a fetch was in progress (see
        // fetchingTrackInfo in onCreate).
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Restore the state when coming back from another program
        if ((!serviceBound) && (!serviceBinding)) {
            // serviceBinding is set before bindService, so a second onStart or playTrack does not
            // bind again while this bind is pending.
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            // The START action and player type 3 go to AudioService through the bind intent.
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns true when the bind is under way, so cacheBound lets onStop
            // unbind even if onServiceConnected has not run yet.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, so each start registers them once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever audioService reference remains from an earlier binding. The new connection
        // syncs again when it arrives.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding it.
            if (!Radio99428_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio connection is unbound even while still binding, which releases a bind that has
        // not reported back.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The blinker may stop while the text is hidden, so visibility is restored. Ticker
        // callbacks are removed from both views it can be posted on.
        if (blinker != null) blinker.stop();

        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
            timeText.removeCallbacks(progressTicker);
        }

        if (seekBar != null) seekBar.removeCallbacks(progressTicker);

        // Nulling these references makes the next syncPlaybackState look the views up again and
        // refresh the title.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch color, and the controls keep their background. The title color is
        // still passed on, where -1 again selects the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        setToolbarButtonColors(titleTextColor);
    }

    /**
     * The override has an empty body, so the superclass version does not run when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // The pending fields are cleared on the caller's thread. The dialog swap is posted to the
        // main thread.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // isNewHtml is called here only for its return value, which is not kept.
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcast;

        // The empty instance is compared by identity. Any other info object adds the song title
        // and the shoutcast block.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line. For example,
            // "Radio X" and "Hit" give "Radio X", two line separators, then "Hit".
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title +
                    newline + newline + info.getSongTitle() : audioItem.title;
            // The shoutcast block lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line, each formatted by its string resource.
            shoutcast = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank for stream info, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewHtml(String uri) {
        // A null URI counts as not new. Any other URI is new unless it equals lastHtml.
        return ((uri != null) && (!uri.equals(lastHtml)));
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case 1: {
                labelId = R.string.ringtone;
                break;
            }

            case 2: {
                labelId = R.string.notification_sound;
                break;
            }

            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }

            // Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(labelId);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.action.LOAD", null, this,
                Radio99428_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99428_playlist.json");
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
        // expansion.
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void playTrack(int newTrackPosition) {
        // The index is set first, so the playlist the service receives already points at the
        // chosen track.
        if (playlist != null) playlist.setCurrentIndex(newTrackPosition);

        // The item comes from the adapter. Without an adapter or service nothing is sent, although
        // the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(newTrackPosition) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", newTrackPosition);
            startService(intent);

            // Nulling the title view makes syncPlaybackState write the new track's title.
            trackTitleText = null;

            // If the service is not bound, the PLAY intent doubles as the bind intent.
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else syncPlaybackState();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Each entry uses the track index as its item id and the action as its group id, which is
        // how onContextItemSelected decodes them.
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                AudioItem audioItem = playlist.getItem(track);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, track, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneForTrack.
                if ((ringtoneEnabled) && (hasTelephony())) {
                    menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, track, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into control updates: playback state, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service holds another playlist, so this screen's
            // controls keep showing their own state.
            if (!isPlaylistPlaying()) return;

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) { // service state changed
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        // While preparing, the pause button shows and progress resets to zero, so
                        // the user can pause before audio starts.
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;

                    // Pausing shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();

                        break;

                    // syncPlaybackState restarts the progress ticker, and the blinker stops with
                    // the time text made visible.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // The seek bar is looked up here if not yet cached, so a stop resets its
                    // progress.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it already shows the no_track placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and starts a new cache sync, so the row
                // markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the extra goes to the seek bar if present and always to the
                // time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, other text is replaced
                // by "" unless the title is null or already no_track. For example, with "Song A"
                // showing, a stopped service's "Song B" leaves the title blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title slot.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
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
            String action = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists that the manager has loaded or expanded, and controls the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and holds
                // either no playlist or one isSameAs the current activity playlist.
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().isSameAs(playlist))));
                // Repeat comes from the stored REPEAT_MODE, defaulting to OFF, and shuffle from
                // getPlaybackOrder, so user choices survive a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist internalPlaylist = Radio99428_PlaylistManager.getCurrentPlaylist();

                if (internalPlaylist != null) {
                    internalPlaylist.repeatMode = repeatMode;
                    internalPlaylist.shuffleMode = shuffleMode;

                    // The service is given the new playlist with its place kept before the
                    // activity adopts it and redraws.
                    setPlaylistForService(internalPlaylist);
                    playlist = internalPlaylist;
                    refreshPlaylistView();
                    // The loaded playlist, now carrying the stored repeat and shuffle modes, is
                    // saved back to its file.
                    savePlaylist();

                    // A service that held no playlist or the old one gets the new instance once
                    // more and player type 3.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls are synced after the swap, and the time text blinks if the service
                    // is paused on this playlist.
                    syncPlaybackState();

                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except the file is not saved here, since the expansion
                // was requested with SAVE_AFTER_EXPANDING.
                boolean updateService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist internalPlaylist = Radio99428_PlaylistManager.getCurrentPlaylist();

                if (internalPlaylist != null) {
                    playlist = internalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistForService(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.Radio99428.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only ERROR_EXPANDING has handling, which ends the refresh animation; other
                    // statuses are left alone.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is attached before execute. doInBackground then reads its playlist and
        // services from the worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * For each playlist item with a cache entry: persistence is dropped unless keep-cached is on
     * and the file exists. A downloaded entry becomes persistent when its file is kept, and
     * otherwise goes back to NONE. With a service, queued items are downloaded when auto-download
     * is on, stale PLAYING or STREAMING markers become STOPPED, and the current track gets its
     * live status. The result reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio99428 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            // Fields are copied once, so the whole pass works on one playlist and service, even if
            // the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean updateUi = false;
                // The keep-cached and auto-download settings are read once per pass.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownloadValid = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and forCurrentPlaylist being false already keeps every
                    // row from getting current-track status.
                    boolean forCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrackItem = forCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int index = 0; index < trackCount; ++index) {
                        // Cancellation is checked before each item, so startCacheSync's cancel
                        // stops an older pass between items.
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean forCurrentTrack = audioItem.isSameAs(currentTrackItem);

                            // Only items that already have a cache entry are reconciled.
                            if (audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(from);

                                // A persistent entry keeps persistence only while keep-cached is
                                // enabled and its file is still on disk.
                                if (cacheItem.persistent) {
                                    boolean persistentAllowed = ((keepCached) &&
                                            (activity.isCachedFilePresent(cacheItem.fileName)));

                                    if (!persistentAllowed) {
                                        audioCacheService.setItemPersistent(from, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes persistent when its file is
                                    // kept. Otherwise its state goes back to NONE.
                                    boolean filePresent = ((keepCached) &&
                                            (activity.isCachedFilePresent(cacheItem.fileName)));

                                    if (filePresent) {
                                        audioCacheService.setItemPersistent(from, true);
                                    } else audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);

                                    updateUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only with auto-download
                                // enabled, and only for downloadable, non-live items.
                                if ((autoDownloadValid) && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued items can be downloaded
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING marker on any item other than the
                                    // service's current track is left over, and becomes STOPPED.
                                    if ((!forCurrentPlaylist) ||
                                            (!forCurrentTrack)) {
                                        audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The current track's status is set even when it has no cache entry
                            // yet.
                            if ((forCurrentPlaylist) && (forCurrentTrack)) {
                                CacheItem.CacheState newState = null;

                                // The status follows the service: streaming while playing from a
                                // stream, playing while playing otherwise, paused while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else newState = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;

                                // When the service is neither playing nor paused, for example
                                // preparing or stopped, newState stays null and the entry is not
                                // touched.
                                if (newState != null) {
                                    audioCacheService.setItemStatus(from, newState);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only persistence and downloaded entries are reconciled,
                    // since there is no playback state to apply.
                    int trackCount = playlist.size();

                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String from = audioItem.uri;

                            // Only check items that are in the cache
                            if (audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(from);

                                if (cacheItem.persistent) {
                                    boolean persistentAllowed = ((keepCached) &&
                                            (activity.isCachedFilePresent(cacheItem.fileName)));

                                    if (!persistentAllowed) {
                                        audioCacheService.setItemPersistent(from, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filePresent = ((keepCached) &&
                                            (activity.isCachedFilePresent(cacheItem.fileName)));

                                    if (filePresent) {
                                        audioCacheService.setItemPersistent(from, true);
                                    } else audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);

                                    updateUi = true;
                                }
                            }
                        }
                    }
                }

                // A pass with no playlist or no cache service returns false, and the list is not
                // redrawn.
                result = updateUi;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean values) {
            boolean refresh = values;

            // All rows are redrawn at once, and only when the pass changed at least one entry.
            if ((!isCancelled()) && (refresh)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
