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

public class Radio99441
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // Constants
    //

    private static boolean enabled = true;

    // activity type reported for analytics
    private static final String type = "Radio";

    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    //
    // Members
    //

    // Current toolbar color.
    private int toolbarColor;

    // Display rotation when the activity was created.
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Broadcast receiver used for Audio
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver used for ringtones and other system sounds.
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver used for playlists.
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Background task that brings the cache states of the playlist
    // items up to date.
    private CacheSyncTask cacheSyncTask;

    // The audio service that does the actual audio.
    private AudioService audioService;

    // true when the audio service is bound.
    private boolean serviceBound;

    // true while a bind to the audio service has been requested.
    private boolean serviceBindRequested = false;

    // The cache service manages the download cache for the audio
    // service.
    private AudioCacheService audioCacheService;

    // true when the cache service is bound.
    private boolean cacheServiceBound;

    private AudioCacheBinding cacheObserver;

    // Ringtones can be set if this is true.
    private boolean ringtoneEnabled = false;

    // Notification sounds can be set if this is true.
    private boolean notificationEnabled = false;

    // Alarm sounds can be set if this is true.
    private boolean alarmEnabled = false;

    // The share option can be enabled for specific items.
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Visibility state of the current time indicator while blinking.
    private boolean blinkVisible = false;

    // Handler to get around running on the wrong thread.
    private final Handler handler = new Handler();

    // The refresh action.
    private MenuItem refreshMenuItem;

    // true when the spinner on the refresh button should be active.
    private boolean refreshSpinning;

    // true when the refresh action is shown.
    private boolean refreshNeeded;

    // true when the current playlist can be expanded.
    private boolean playlistExpandable;

    // true when the first track should be played once the playlist is ready.
    private boolean autoPlayPending;

    // Index of track to play after the playlist is loaded.
    private int autoPlayTrack = -1;

    // true while the activity is being restored.
    private boolean configChanging;

    // Item from the track info context menu callback
    AudioItem pendingTrackItem;

    // Background task to load track information
    TrackInfoTask trackInfoTask;

    // URL of the last stream whose metadata could not be read. It is
    // volatile because it can be changed from different threads.
    volatile String lastBadHtml;

    // true when the track info dialog is displayed, so it can be
    // restored after a configuration change.
    boolean showingTrackInfo;

    // Track Information, in case it needs to be restored
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * -1 means the accent color is not resolved yet, and onCreate fills it in.
     */
    int accentColor = -1;

    // Controls:
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private String statusText;
    private int primaryColor = -536870913;
    private int accentTextColor = -536870913;

    // Playlist of tracks available to play:
    private Playlist playlist;

    // Playlist view:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Permission request type and track to use when requesting
    // permission one step at a time.
    private int pendingPermissionType = -1;
    /**
     * -1 means no permission request is pending, and it is cleared together with
     * pendingPermissionType.
     */
    private int pendingPermissionTrack = -1;

    private PlayerType playbackSource = PlayerType.STREAM;

    // Toast that can be reused when the user changes settings
    // more quickly than it will disappear.
    private Toast toast = null;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference can come back null, which is why every later use of
            // audioService here is null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist from the same source, the activity
            // adopts the service's object, so both share one current index and playback state. If
            // the service has no playlist or an empty one, the activity's playlist is handed over.
            // A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over first-track auto-play. The
                // early return skips the autoPlayPending branch, and both flags are cleared so
                // playback starts only once per launch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is given its file names as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99441_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped together with the connection.
            cacheObserver = null;
        }
    };

    // Blinker that makes the current time indicator blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the time indicator alternates
        // between shown and hidden.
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

    /**
     * The updater reposts itself every 1000 ms only while the service is playing, so it stops on
     * its own when playback ends. A position of -1 means no position is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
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

    //
    // Property get/set methods
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return type;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    // Private methods
    //

    private static String getAnalyticsEventName() {
        // This yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The preference file name is fixed, so every activity that opens it shares the stored modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set the shuffle mode. Do this for both the playlist member,
    // and the same playlist loaded into the audio service.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String msg)
    {
        // change playlist object
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        // change audio playlist object
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        // make the shuffle mode persistent
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service is updated through its setter, and the activity's playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // make the repeat mode persistent
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Return a "listening to" description of a track.
    private String describeTrack(AudioItem item) {
        // For title "Song", album "A", no artist and year "1970", the text is "Song (A, 1970)",
        // followed by a space and the URL when the item has one. With no title, only the URL is
        // used. A null item, or one with neither title nor URL, gives an empty string.
        String trackInfo = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                // if any extra track information is available,
                // append it in parentheses.
                if (validAlbum || validArtist || validYear) {
                    title = title + " (";
                    if (validAlbum) {
                        title = title + album;

                        if (validArtist) {
                            title = title + ", " + artist;
                        }

                        if (validYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (validArtist) {
                        title = title + artist;

                        if (validYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (validYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        trackInfo = title + " ";
                    } else {
                        trackInfo = title;
                    }
                    trackInfo += item.uri;
                } else {
                    trackInfo = title;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Request WRITE_SETTINGS permission.
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this application only. It
                        // must match the application id.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    // Request WRITE_EXTERNAL_STORAGE permission.
    private void requestStoragePermission(final int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType equals type at this point, so the request
                                // code matches the direct-request branch.
                                ActivityCompat.requestPermissions(Radio99441.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Ask the ringtone service to set a track as a system sound.
    private void setAsSound(int index, int soundType) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for ringtones. Each failure shows its own toast and sends
        // nothing to the service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // true when the cached file with the given name exists.
    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean cachedFileExists(String fileName) {
        // This is false when there is no cache service or the file name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids here are 6 for track info, 1 for ringtone, 2 for notification, 3 for alarm and
        // 4 for share. onContextItemSelected switches on the same numbers, and 1 to 3 also serve
        // as permission types. The item id carries the track index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, getString(R.string.audio_context_menu_track_info));
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones can only be set on devices that have a phone.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, index, 0, getString(R.string.audio_context_menu_ringtone));
            }
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, getString(R.string.audio_context_menu_notification_sound));
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, getString(R.string.audio_context_menu_alarm_sound));
        }

        if (shareEnabled) {
            menu.add(4, index, 0, getString(R.string.audio_context_menu_share));
        }
    }

    // Return true unless the device reports that it has no phone.
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only an explicit
        // PHONE_TYPE_NONE hides ringtone options.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Return the shuffle mode.
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode state = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (state == null) {
            if (playlist != null) {
                state = playlist.shuffleMode;
            } else if (audioService != null) {
                state = audioService.getShuffleMode();
            } else {
                state = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return state;
    }

    // Request that the playlist be expanded.
    private void expandPlaylist() {
        // The playlist shell is handed to the manager through a static setter before the service
        // starts. The manager reads the track resource arrays from the extras and saves to the
        // same file that loadPlaylist reads. The spinner stops on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio99441_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.key = "Radio99441/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio99441_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99441_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99441_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99441_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99441_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99441_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    // Request that the playlist be loaded.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.LOAD",
                                   null, this,
                                   Radio99441_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99441_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Request that the playlist be saved.
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.action.SAVE",
                null, this,
                Radio99441_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99441_playlist.json");
        Radio99441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a newly loaded playlist to the audio service, keeping the
    // current track when the service plays the same source.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // track the service is actually playing. Otherwise the track is looked up in
                    // the new playlist by item, then by URL. An index that stays -1 or falls out
                    // of range leaves the new playlist's index unchanged.
                    int i = audioPlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(audioPlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            i = newPlaylist.indexOf(audioItem);
                            if (i == -1) {
                                // try to find the track by URL
                                i = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Show the playlist, and start any pending automatic playback.
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio99441));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist index is set even when the adapter has no item at that index, in which case
     * nothing is sent to the service. Nulling trackTitleView makes syncPlayerUi rewrite the title.
     * When not yet bound, the play intent itself is used to bind, and syncPlayerUi then runs from
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    // Bring the controls up to date with the audio service.
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Show the pause button while playing, else the play button.
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Receiver for audio service messages.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Don't let broadcasts about another playlist change this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String state = data.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                data.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the state extra is missing, and
                // IllegalArgumentException for an unknown name. The sender must always put a valid
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopping clears the title line, unless it already shows the no-track
                        // text, so that text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlayerUi();
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state shown in the list follows
                // playback. recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();

                return;
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = data.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = data.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Text arriving while the service is stopped is blanked, unless statusText already
                // holds the no-track text.
                String nowPlayingText = data.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String msg = data.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
                return;
            }
        }
    }

    // Receiver for audio cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    // Receiver for the results of setting a system sound.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Receiver for playlist manager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // sameAudioSource is worked out before the playlist field is replaced, so it compares
            // the service against the old playlist. When the service has no playlist at all, it
            // counts as the same source. When the service is unbound, it is false, so the later
            // audioService call is not reached.
            if ("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAudioSource = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAudioSource = false;
                }
                // The loaded playlist takes the saved REPEAT_MODE setting and its shuffle mode
                // from getPlaybackMode(). Values stored in the loaded file are overwritten.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();

                Playlist p =
                        Radio99441_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // copy playback state...
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    // The playlist is saved again right after loading so the file records the
                    // modes just applied.
                    savePlaylist();

                    if (sameAudioSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so it must be generated here
                expandPlaylist();
            }

            else if ("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This repeats the loaded case without saving, since the expand request asks the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                boolean sameAudioSource = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAudioSource = false;
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();

                Playlist p =
                        Radio99441_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // copy playback state...
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (sameAudioSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }

            else if ("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = data.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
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

    // return true when playlist is the same as the audio service playlist
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
            && playlist != null
            && (playlist.isSameAs(
                       audioService.getPlaylist())
               )
        );
    }

    //
    // Super class method overrides
    //

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        switch (requestCode) {
            // This finishes the write-settings step begun in requestWriteSettingsPermission.
            // Permission is checked with canWriteSettings() rather than read from resultCode. When
            // it is granted and a request is still pending, the storage permission step follows.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                        && pendingPermissionTrack != -1)
                    {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;

            default: {
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 this permission is granted at install time, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        // The current index is used, or 0 when there is no playlist. The service is handed this
        // playlist before the play request.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // set the playlist in AudioService to the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (viewId == R.id.prev) {
            // When the service plays this playlist, it moves the track. Otherwise only the local
            // index moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                // AudioService plays this activity's playlist, so
                // send an intent to the service.
                Intent previousIntent =
                        new Intent(audioService.getPreviousAction(),
                                null, this,
                                audioService.getClass());
                startService(previousIntent);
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
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // AudioService plays this activity's playlist, so
                // send an intent to the service.
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null, this,
                                audioService.getClass());
                startService(nextIntent);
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

        else if (viewId == R.id.indicator_shuffle) {
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Use the repeat enum to determine the next mode to select.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * The item id is the track index, and -1 goes straight to the superclass. Groups 11 to 19 are
     * cache actions from the adapter's menu. Unknown groups fall back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                }
                break;

                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                }
                break;

                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String stationInfo = describeTrack(audioItem);
                                // Fallback share text names the accent when no description is
                                // available.
                                if (stationInfo.length() == 0) {
                                    stationInfo = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                default:
                    // Cache context menuitem actions.
                    boolean trackEvent = false;
                    switch (group) {
                        case 14:
                        case 15: {
                            playTrack(index);
                            trackEvent = true;
                        }
                        break;

                        case 16: {
                            if ((audioService != null) &&
                                    (playlist != null) &&
                                    (playlist.isSameAs(audioService.getPlaylist()))
                                    && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                        case 17: {
                            if ((audioService != null) &&
                                    (playlist != null) &&
                                    (playlist.isSameAs(audioService.getPlaylist()))
                                    && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                        case 18: {
                            // Clear the download queue for the selected track.
                            boolean update = false;
                            if (audioService != null && playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.stopPlayback();
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                                    }
                                    update = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                    update = true;
                                }

                                if (update) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;

                        case 12: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                // Only cacheable, non-live items can be downloaded.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        break;

                        case 11: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // The play intent and the load intent each get a fresh id from
                                    // IdGenerator. PendingIntents with equal intents and the same
                                    // request code would otherwise be reused in place of new ones.
                                    int requestCode = IdGenerator.next();
                                    Playlist p = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                                    if (p != null) {
                                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", p.id);
                                    }
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99441_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                                    }
                                    Intent load = Radio99441_PlaylistManager.createLoadIntent(this, "Radio99441_playlist.json");
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), load, 0));
                                    // If getService returns null, nothing is downloaded and an
                                    // error toast is shown instead.
                                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (autoPlay != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri, false, true, autoPlay);
                                        } else {
                                            Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoPlay);
                                            startService(serviceIntent);
                                        }
                                        trackEvent = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                        case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteDownloadedFile(audioItem.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        break;

                        case 13: {
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;

                        default:
                            // Try the default context menu item
                            return super.onContextItemSelected(item);
                    }

                    if (trackEvent) {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99441_activity_title);

        ViewStub stub;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout's own root id unchanged.
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                // disable stub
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

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // A saved pending track item means a lookup was in progress, which counts as showing track
        // info.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Play the first track automatically only on a fresh start.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is made, and its
        // result arrives through the playlist receiver registered in onStart.
        boolean refreshAll = !Radio99441_PlaylistManager.isLoading(this);
        if (refreshAll) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99441_track_types,
                    R.array.Radio99441_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. Zero is used when a track info
                // dialog is being restored.
                long maxAgeMillis = -1;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // One day.
                    final long millisecsPerSecond = 1000;
                    final long secondsPerMinute = 60;
                    final long minutesPerHour = 60;
                    final long hoursPerDay = 24;
                    maxAgeMillis = millisecsPerSecond * secondsPerMinute * minutesPerHour * hoursPerDay;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // with no background service.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.key = "Radio99441/radio_playlist_23";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Radio99441_track_files,
                        R.array.Radio99441_track_titles,
                        R.array.Radio99441_track_descriptions,
                        R.array.Radio99441_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaybackMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = this.getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After a restore, the saved
            // value is used.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99441_track_types,
                        R.array.Radio99441_track_files);
            }
            if (Radio99441_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme, since no swatch exists yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress. Cancelling the progress
     * cancels the task, and removeDialog discards the managed dialog so it is created fresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // the user has seen the track information, so don't
                                // restore it after a configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar when visible, and removed otherwise.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share option
            menu.removeItem(R.id.share);
        }

        // Remove the refresh action unless it is needed.
        if (refreshNeeded) {
            // A spinner requested before the menu existed is started now.
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback does not touch dialogs after destruction.
     */
    @Override
    public void onDestroy() {
        // stop track info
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
        boolean handled = true;
        // The shuffle items report unhandled so the superclass also receives them. The repeat
        // items are handled only when a playlist exists.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                String stationInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        stationInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (stationInfo.length() > 0) {
                            stationInfo = stationInfo + " ";
                        }
                        stationInfo = stationInfo + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        stationInfo = describeTrack(currentItem);
                    }
                }
                if (stationInfo.length() == 0) {
                    stationInfo = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stationInfo);
                startActivity(sendIntent);
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Each optional field hides its heading, rule and text together when empty. The scroll
     * position is restored in a posted runnable, so it is applied after the dialog has been laid
     * out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Dialog 3 is the progress dialog, and preparing it starts the lookup. With no pending
            // item, the dialog is removed in a later message rather than during its own prepare
            // call.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio99441$18(this));
                    }
                    return;
                }

                // Live streams get stream metadata. The network is skipped when this URL was the
                // last one to fail, and an empty result is shown at once. A failure records the
                // URL so a repeated request for it goes straight to the empty dialog.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // The stream URL is not known to be bad.
                        pendingTrackItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Radio99441$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }

                pendingTrackItem = item;
                TrackInfoCallback callback = new Radio99441$16(this, item);

                // Asset paths are joined with the playlist folder. For example, folder
                // "Radio99441/radio_playlist_23" and url "a.mp3" open
                // "Radio99441/radio_playlist_23/a.mp3", while a null or empty folder opens "a.mp3"
                // as is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // asset paths are relative to the playlist folder
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder prefix is skipped when it is null or empty.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // file does not exist, and cannot be opened
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio99441$17(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed to requestStoragePermission. The pending
        // values are cleared after every result, including denials and codes handled by the
        // superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After a restart, an EXPANDED status means the expanded playlist was not yet received, so
     * expansion runs again. SAVED reloads a file no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio99441_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * This is set only while the instance is being retained across a configuration change. onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including the spelling "LastBad7Html". The scroll
     * offset is read from the live dialog only while it is showing. Otherwise the last stored
     * offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBindRequested stops a second bind while the first is pending. Receivers are
     * registered only when null, and onStop unregisters and nulls them, so each start registers
     * exactly once. The closing sync does nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, Radio99441.this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the activity to receive broadcasts from the
        // audio service, ringtone service, and playlist manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding it. A binding
     * is undone whether it is connected or still pending. trackTitleView and seekBar are nulled so
     * they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio99441_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink restarts from onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the activity from broadcasts.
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    // Use the toolbar swatch as the background of the music controls.
    @Override
    protected void onToolbarSwatchReady(int rgbBase, int textColor) {
        if (rgbBase != -1) {
            toolbarColor = rgbBase;

            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Color the controls using the specified text color, or the
    // toolbar theme when none is given.
    private void applyThemeColors(int textColor) {
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textColor == -1) {
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        accentTextColor = primaryColor;
        if (toolbarTheme != 0) {
            accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        {
            ImageView v = (ImageView)findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView)findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView)findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(primaryColor);
            }
        }

        {
            TextView v = (TextView)findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(primaryColor);
            }
        }

        {
            ImageView v = (ImageView)findViewById(R.id.stop);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    //
    // package or private methods
    //

    // Reusable toast for status messages.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * getPreferences uses a file private to this activity class, so list position is not shared
     * with other activities.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * When no row is fully visible, position 0 is stored. The commit is synchronous.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title is saved with instance
     * state.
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

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Without a menu item yet, the flag records that the spinner should start once
     * onCreateOptionsMenu creates the refresh action. The flag means a start is pending, so it is
     * false once the spinner has started.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // start the spinner once the refresh action exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Fill the track info fields from an item and its stream metadata.
    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;
            shoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Radio99441$16 and $17 call these three around filling the fields: the lookup is over, the
    // dialog opens scrolled to the top, and it is built afresh.
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    // Replace the progress dialog with the track info dialog. Radio99441$15 calls it with the
    // stream's figures.
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99441.this.removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio99441.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so a track without a URL never starts a metadata lookup. Only
     * the single most recent failing URL is remembered, so a second failing stream replaces the
     * first.
     */
    private boolean isNewHtml(String html) {
        // lastBadHtml may be null at any time.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Brings the cache state of each playlist item up to date with
    // the cached files and the audio service.
    final class CacheSyncTask extends AsyncTask {
        Radio99441 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean downloadAllowed = PlaybackCacheHelper.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved record whose file is gone, or whose storage cannot be
                                // read, loses its saved flag. A DOWNLOADED record becomes saved
                                // when its file exists, and goes back to NONE otherwise.
                                if (cacheItem.persistent) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items resume downloading only when downloads are allowed,
                                // and never for live or uncacheable items. PLAYING or STREAMING
                                // marks left on any item other than the service's current one
                                // become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // When it is neither playing nor paused, its status is left as is and
                            // no change is counted.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the saved and downloaded flags are reconciled,
                    // and play states are not touched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.persistent) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersistent(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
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
