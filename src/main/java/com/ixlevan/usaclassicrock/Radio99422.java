/*
 * Lists the tracks of one radio playlist and drives playback through a bound AudioService, while a
 * bound AudioCacheService keeps each row's download and playback state. The playlist is either
 * built directly from four resource arrays or, when expandable, loaded or expanded by
 * Radio99422_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Controls send play, pause, stop, previous and next actions to the
 * service as intents, and AudioServiceReceiver turns the service's broadcasts into button
 * visibility, the time text, the track title and a blinking clock while paused. onStart binds both
 * services and registers the three receivers, and onStop releases them, cancels the cache sync and
 * may save the playlist file. Per-track context menu choices cover track info, sharing, downloads
 * and setting a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
 * Implements View.OnClickListener and PlaylistAdapter's item click and context menu listeners, so
 * onClick, onItemClick and onCreateItemContextMenu are where user input enters; all of them act on
 * the playlist field and, when the service is bound, on audioService.
 */
public class Radio99422 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for the per-track context menu: onCreateItemContextMenu passes one as the menu
     * group and the track position as the item id, and onContextItemSelected switches on the
     * group. The MENU_GROUP values below share that switch, so all these ids must stay distinct.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Request types that also serve as runtime permission request codes and as
     * pendingPermissionType; onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    static final int SAVE_REQUEST_RINGTONE = 1;
    static final int SAVE_REQUEST_NOTIFICATION_SOUND = 2;
    static final int SAVE_REQUEST_ALARM_SOUND = 3;
    /**
     * Ids for the managed dialogs: showDialog builds a dialog once through onCreateDialog and runs
     * onPrepareDialog on each showing, and removeDialog discards it so the next showDialog builds
     * it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Group ids for per-track playback and download actions, handled in the same
     * onContextItemSelected switch as the CONTEXT_MENU values, with the track position carried in
     * the item id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FROM_PLAYLIST = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static boolean xIsOnline = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the cache service's binder in audioCacheConnection; while it is null, download and
     * delete requests go to AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with AccentColors.getDefault, and the
     * share paths use its label when a track yields no text.
     */
    int accentIndex = -1;
    private boolean alarmEnabled = false;
    private int toolbarColor;
    /**
     * The visibility the next blink tick applies to the time text; each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    private AudioCacheBinding cacheBinder;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so true
     * means a bind was made, not that the connection has arrived; onStop unbinds whenever it is
     * true.
     */
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation, kept so startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the notification, ringtone and alarm entries both when the context menu is
     * built and when a choice is handled; the ringtone entry also needs hasTelephony when the menu
     * is built.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * shareEnabled gates the per-track share entry; shareMenuVisible keeps or removes the share
     * item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private Playlist playlist;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A stream URI that isNewHtml treats as already seen: while a live item's URI equals it, the
     * track-info lookup is skipped and empty info is shown. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onRestart reloads and onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The options menu's refresh item, kept only while needRefreshAction is true;
     * showRefreshAction expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The item whose track info is being fetched; non-null means a lookup is pending, it is
     * cleared when the result is shown or the lookup is cancelled, and it is saved so the lookup
     * can resume after recreation.
     */
    AudioItem selectedTrackInfoItem;
    /**
     * True while the track-info dialog is open; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The track-info texts live in fields and in the saved state so onPrepareDialog can rebuild
     * the dialog after recreation without fetching again.
     */
    String trackInfoAlbumText;
    String trackInfoArtistText;
    String trackInfoDescriptionText;
    String trackInfoShoutcastText;
    String trackInfoTitle;
    private View trackInfoView;
    String trackInfoYearText;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The lookup started in onPrepareDialog, kept so the progress dialog's cancel and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup results run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none; consumed
     * once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh start not opened from the notification; asks for track 0 to play once
     * both the playlist and the service are ready.
     */
    private boolean shouldAutoPlay;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call made by onStart or playTrackAt; onStart checks both so a bind still waiting
     * for its callback is not issued twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView trackTitleView;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runs on the main thread when the audio service binding completes: it takes the service
     * reference, refreshes the controls, settles which playlist object the screen and service
     * share, and consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef resolved; the null checks
            // below allow for audioService still being null here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackState();

            // A service already paused on this playlist restarts the blinking clock, which onStop
            // stopped when the screen went away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as this one, the
                // screen adopts the service's instance so both read and change one object,
                // including its current index; a non-empty different playlist is left alone.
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
                    // An empty or missing service playlist is replaced by this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist; for example, paused on this same playlist gives false, so returning to
                // a paused screen does not restart the track.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // A specific track from the launching intent wins over the default of track 0, and
                // the return keeps shouldAutoPlay from also firing; both requests are consumed
                // even when canAutoPlay is false.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // The fresh-launch request plays the first track once and is then cleared.
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Runs when the cache service binding completes; the switch to audio_cache.dat happens
            // before entries from Radio99422_cache.dat are merged, and the sync that follows
            // reconciles the playlist against the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99422_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the bound flag and the binder.
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;

    // Toggles the visibility of the current time so it blinks
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on; nothing happens before the time view has been looked up.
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
     * Repeats every 1000 ms while the service is playing, updating the seek bar when one has been
     * found plus the time text; a position of -1 shows 0:00. The chain ends once isPlaying is
     * false, and updatePlaybackState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(getFormattedPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update touches only the time text and reposts
                // through currentTimeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(getFormattedPosition(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private Toast toast = null;

    /**
     * Reads the mode from this screen's playlist, not from the preferences, and falls back to OFF
     * when there is no playlist or no mode set.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its enum name under PLAYLIST_MODE for getShuffleMode and later
     * playlist builds. The toast appears only for a non-empty comment, so menu changes passing
     * null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String comment) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the preference for next time

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file synchronously on this thread before returning.
                editor.commit();
            }
        }

        if (comment != null && comment.length() > 0) {
            showToast(comment);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        // The saved preference comes first; setShuffleMode writes it to the same file.
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // ShuffleMode constant.
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        // Without a stored preference the order is this screen's playlist, then the service, then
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
     * Sets the mode on the service through setRepeatMode and on this screen's playlist, then saves
     * it under REPEAT_MODE, which PlaylistManagerReceiver reads back onto each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String comment) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the preference for next time

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (comment != null && comment.length() > 0) {
            showToast(comment);
        }
    }

    /**
     * One Toast instance is kept and reused, so a new message replaces the shown text instead of
     * queueing another toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns the text to share for an audio item, in one of these forms:
     * "Title", "Title (Artist, Album, Year)", "URL", "Title URL" or
     * "Title (Artist, Album, Year) URL", wrapped in the "listening to" text. An item with neither
     * title nor URL gives an empty string.
     *
     * @param audioItem the <code>AudioItem</code> to process.
     * @return the text line to display.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            boolean hasArtist = audioItem.artist != null
                    && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null
                    && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null
                    && audioItem.year.length() > 0;

            // Example: title Song, artist Band, no album, year 1999 and a URL give "Song (Band,
            // 1999) <url>". Without a title only the URL is used, and an item with neither yields
            // an empty string.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlaying = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += audioItem.artist;
                        // Artist, album and year join with a comma in that fixed order, and only
                        // the present ones appear; for example no artist, album Live and year 1999
                        // give Song (Live, 1999).
                        if (hasAlbum) {
                            nowPlaying += ", " + audioItem.album;
                            if (hasYear)
                                nowPlaying += ", " + audioItem.year;
                        } else if (hasYear)
                            nowPlaying += ", " + audioItem.year;
                    } else if (hasAlbum) {
                        nowPlaying += audioItem.album;
                        if (hasYear)
                            nowPlaying += ", " + audioItem.year;
                    } else if (hasYear)
                        nowPlaying += audioItem.year;
                    nowPlaying += ")";
                }
                // A shareable item appends its URI after a space, so Song (Band) becomes Song
                // (Band) followed by the item's URI.
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }
        // Empty text is returned as it is, so the caller's fallback is used.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Builds the fixed string radio_event by lower-casing Radio and appending _event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Remembers which sound type and track were asked for, then offers the system write-settings
     * screen; the choice continues in onActivityResult, while declining or cancelling drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The settings screen is opened for this package; its result arrives in
                    // onActivityResult under request code 50, which goes on to
                    // requestRingtonePermission if writing is then allowed.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri
                                .parse("package:com.ixlevan.usaclassicrock");
                        intent.setData(uri);
                        startActivityForResult(intent,
                                ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    // Declining clears the pending pair so neither onActivityResult nor
                    // onRequestPermissionsResult has anything to resume.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check only applies from
     * Marshmallow on.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * The item id carries the track position and the group id selects the action; a position equal
     * to NO_POSITION, which is -1, goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Ringtone, notification and alarm choices first need permission to write
                    // system settings; if it is missing the settings screen is offered, otherwise
                    // the flow goes straight to the storage permission check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SAVE_REQUEST_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(SAVE_REQUEST_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(SAVE_REQUEST_NOTIFICATION_SOUND,
                                    position);
                        else
                            requestWriteSettingsPermission(SAVE_REQUEST_NOTIFICATION_SOUND,
                                    position);
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SAVE_REQUEST_ALARM_SOUND,
                                    position);
                        } else
                            requestWriteSettingsPermission(SAVE_REQUEST_ALARM_SOUND,
                                    position);
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        // Sharing builds a plain-text send intent from the track; a missing item
                        // or playlist shows an error toast and sends nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An item with neither title nor URI yields empty text, so the
                                // share falls back to the listening_to text built around the
                                // accent label.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AccentColors.getLabel(this,
                                                    accentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is kept for onPrepareDialog, which starts the lookup when
                            // the progress dialog appears.
                            selectedTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped; with the
                        // cache service bound the download starts directly, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false asks the service to start and download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A play request for this track is wrapped in a PendingIntent and
                            // handed to the cache service with the download. IdGenerator.next
                            // gives each PendingIntent its own request code, because
                            // PendingIntent.getService returns an existing token when the request
                            // code and intent match, and intent matching ignores extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99422_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent for loading
                            // Radio99422_playlist.json through the playlist manager, under a
                            // separate request code.
                            Intent loadIntent = Radio99422_PlaylistManager.buildLoadIntent(this,
                                    "Radio99422_playlist.json");
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent servicePendingIntent = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            if (servicePendingIntent != null) {
                                // With the cache service bound, the play PendingIntent goes in
                                // with the download call; otherwise the same PendingIntent is sent
                                // as AUTOPLAY_INTENT with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true,
                                            servicePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Play and stream both go through playTrackAt, which sets the current index and
                // sends a play request to the service.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this same playlist; choosing them on another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_REMOVE_FROM_PLAYLIST:
                    // Removal needs the service bound; the current track is stopped first, and in
                    // both cases the item's cached size is set to 0 and the list is redrawn, while
                    // the playlist itself keeps the item.
                    if (audioService != null && playlist != null) {
                        boolean itemRemoved = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            itemRemoved = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            itemRemoved = true;
                        }
                        if (itemRemoved) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting a download uses the bound cache service directly, or a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownloadedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Unknown groups and NO_POSITION item ids fall through to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then takes one of three paths for the storage permission:
     * already granted acts now, a denied-before state shows a rationale dialog, and otherwise the
     * permission is requested directly.
     */
    private void requestRingtonePermission(int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: the sound is set at once and the pending pair cleared, since no
        // permission callback will follow.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case SAVE_REQUEST_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_REQUEST_ALARM_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // After an earlier denial the rationale dialog explains the need first; OK then
            // requests the permission with the pending type as the request code.
            String msg = getString(R.string.file_save_permission_request);
            showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio99422.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
        } else {
            // First request: the request type doubles as the request code, which
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and uses pendingPermissionItem as the
     * track; the pending pair is cleared afterwards on every path, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case SAVE_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * holds an item, the item is not a live stream and, for ringtones, the device has telephony;
     * each failure shows its own toast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the toast names which kind of sound was
                    // refused through getRingtoneTypeLabel.
                    if (item.type.isLiveStream()) {
                        String title = getRingtoneTypeLabel(ringtoneType);
                        String msg = getString(
                                R.string.unable_to_set_live_stream, title);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead without it.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        setRingtone(item, ringtoneType);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // External storage is not available
            String title = getRingtoneTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    title);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the work to SetRingtoneService with the item, the playlist's folder and the
     * RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(AudioItem audioItem, int ringtoneType) {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String title = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return title;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a reported phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyFound = tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyFound;
    }

    /**
     * Builds an empty template playlist, hands it to the playlist manager statically, and asks the
     * manager to expand it from the resource arrays and save the result; the outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio99422_PlaylistManager.class);

        // The template uses the fixed key, automatic source, the current shuffle mode, repeat OFF
        // and this activity's class name as its id; PlaylistManagerReceiver later puts the saved
        // repeat mode back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio99422/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist template = expander.build();

        // The template is handed over statically before the intent is sent.
        Radio99422_PlaylistManager.setLoadedPlaylist(template);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99422_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99422_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99422_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99422_track_types);

        // The FILENAME and SAVE_AFTER_EXPANDING extras name the playlist file and ask for it to be
        // saved after expanding.
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99422_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The refresh progress shows while expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager statically, then sends a SAVE request for
     * Radio99422_playlist.json; PLAYLIST_SAVED comes back when done.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.SAVE", null,
                this, Radio99422_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99422_playlist.json");

        Radio99422_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load Radio99422_playlist.json with the given maximum age in
     * milliseconds; PLAYLIST_LOADED brings the playlist back and PLAYLIST_NOT_LOADED leads to an
     * expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
        Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.action.LOAD", null,
                this,
                Radio99422_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99422_playlist.json");
        intent.putExtra(
                "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity three times, or gives the existing
     * adapter the new playlist; then restores the scroll position and tries any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio99422));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            // Mirrors the auto-play step in onServiceConnected, so whichever of the playlist and
            // the service connection arrives second starts playback; without a bound service
            // nothing is consumed here.
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean servicePlaylistIsSame = playlist
                            .isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !servicePlaylistIsSame)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (shouldAutoPlay) {
                    boolean servicePlaylistIsSame = playlist
                            .isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !servicePlaylistIsSame)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no pending request the return leaves shouldAutoPlay as it is.
                    return;
                }
                shouldAutoPlay = false;
            }
        }
    }

    // Preferences

    private SharedPreferences getAppPreferences() {

        final String PREFERENCE_FILENAME = "com.ixlevan.usaclassicrock.AudioActivity";

        return getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * A null URL counts as not new, as does one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name through the cache service and checks that the file exists on
     * disk; false while the cache service is unbound or the name is empty.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Makes pl the service's playlist while keeping the service's position. If the service holds a
     * different playlist, it is left alone and pl is not handed over; if it holds the same
     * playlist in another instance, pl takes over its current track and playback state.
     */
    private void syncPlaylistWithService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.isDebugEnabled();
                if (!servicePl.matches(playlist)) {
                    if (!servicePl.isSameAs(pl)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the playing item is found in pl, first as an item and then
                    // by URI. For example, index 4 now holding another track is replaced by the
                    // playing track's index in pl, or -1 if it is absent.
                    int idx = servicePl.getCurrentIndex();
                    if (idx == -1
                            || !AudioItem.areSame(servicePl.getItem(idx),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = pl.indexOf(item);
                            if (idx == -1)
                                idx = pl.indexOf(item.uri);
                        } else
                            idx = -1;
                    }
                    // An index of -1 or out of range leaves pl's current index unchanged.
                    if (pl.isValidIndex(idx))
                        pl.setCurrentIndex(idx);
                }
                // The playback state is copied even when the playlists already match.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Pause shows and play hides only when the service is active on this screen's playlist; the
     * buttons are looked up lazily because they live in the inflated controls.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        isActive = isActive && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A delayed ad load fills the same contentAdLayout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart go through this local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99422_activity_title);
        // The playback controls are inflated from a ViewStub with the radio_controls layout; NO_ID
        // as the inflated id lets the inflated root keep the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1) {
            accentIndex = AccentColors.getDefault(this);
        }

        // Track info counts as restoring when its dialog was showing or a lookup was pending
        // before recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            selectedTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (selectedTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbumText = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtistText = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYearText = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcastText = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescriptionText = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // The restored status line is put back on the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        // The launching intent may ask for a specific track through AutoPlayTrack, with -1 for
        // none, and marks launches from the notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start not opened from the notification plays track 0; rotating the screen
        // or tapping the notification does not restart playback.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // While the manager is not busy, the screen decides for itself whether to load an
        // expandable playlist or build the playlist straight from the resource arrays.
        if (!Radio99422_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99422_track_types,
                    R.array.Radio99422_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A file up to one day old (86,400,000 ms) is accepted when no track info is
                // involved; restoring track info passes 0 instead.
                long maxCacheAgeInMillisecs = (!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L : 0L);

                loadPlaylistWithMaxAge(maxCacheAgeInMillisecs);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the saved shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);

                builder.key = "Radio99422/radio_playlist_4";
                builder = builder.fromResources(this,
                        R.array.Radio99422_track_files,
                        R.array.Radio99422_track_titles,
                        R.array.Radio99422_track_descriptions,
                        R.array.Radio99422_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {

            // While the manager is busy, a restored instance keeps its saved flags and only a
            // fresh one recomputes them; an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99422_track_types,
                        R.array.Radio99422_track_files);
            }
            if (Radio99422_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the controls take their colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A swatch value of -1 means no colour was found; only a real vibrant colour recolours the
     * controls' background, and the muted colour goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int darkMutedColor) {
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkMutedColor);
    }

    /**
     * Picks primaryColor from the toolbar theme's text colour when no muted colour is given, or
     * from the muted colour otherwise, then tints the play, pause and stop icons and the title and
     * time texts with it.
     */
    private void applyToolbarColors(int darkMutedColor) {
        if (darkMutedColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = darkMutedColor;
        }

        // secondaryColor starts equal to primaryColor and is derived from it when a toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before the options menu exists the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also drops a request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh items according to the
     * flags; a refresh request made before the menu existed starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    /**
     * Items that set handled are consumed here; anything left false also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding, so refreshPlaylistView can restore
                // it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled false, so the base class also receives them after
                // the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // With the service active, the text is listening_to around its now-playing text,
                // unless that text is the no_track string, plus the current item's URI when
                // shareable; otherwise the playlist's current item is formatted by
                // getNowPlayingText. Empty text falls back to the accent label.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AccentColors
                            .getLabel(this, accentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track position goes in as each entry's item id, which onContextItemSelected reads back;
     * the menu is empty for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, while the notification and alarm
                // entries depend only on their flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;

            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this screen's playlist to the service first, then sends the play
                // action with the current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise the playlist's cursor moves locally and the list is redrawn without
                // playing anything.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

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
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio and cache services, registers the three local receivers once each, and
     * refreshes the controls; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind uses a START action with player type 3, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // If audioService survived an earlier binding, the controls are refreshed now instead of
        // waiting for the connection callback.
        updatePlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status triggers a fresh expansion, a
        // SAVED status a load accepting a file up to one day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio99422_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxCacheAgeInMillisecs = 86400000L;
                loadPlaylistWithMaxAge(maxCacheAgeInMillisecs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio99422_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes the task skip onPostExecute, and its loop stops at the next item
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The binding and receivers are released here, so no broadcast reaches a stopped screen.
        // A bind still in flight is unbound as well, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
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

        // Clearing the cached views makes them be looked up again; a null trackTitleView also lets
        // updatePlaybackState write the now-playing text on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A pending track-info lookup is cancelled so it cannot report back to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info state, the menu progress flags and the status line so onCreate can
     * rebuild the same view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    selectedTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored offset is written with the other fields.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbumText);
        outState.putString("TrackInfoArtist", trackInfoArtistText);
        outState.putString("TrackInfoYear", trackInfoYearText);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcastText);
        outState.putString("TrackInfoDescription",
                trackInfoDescriptionText);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns whether the current playlist is being played by the service.
     *
     * @return true if and only if the current playlist is being played by the
     * service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;

        if (audioService != null && playlist != null) {
            // The playlist being played by the service should be the same
            // playlist as displayed by this activity

            if (playlist.isSameAs(audioService.getPlaylist())) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Converts a millisecond position to display text through TimeFormatter.
     */
    private static String getFormattedPosition(int milliSecs) {
        return TimeFormatter.format(milliSecs);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the saved state keeps the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only when the service holds this playlist: shows the position, starts the one-second
     * updates while playing, and sets the play and pause buttons.
     */
    private void updatePlaybackState() {

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only while trackTitleView has not been looked up; onStop
                // and playTrackAt clear that field so the next call writes the service's
                // now-playing text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String str = "0:00";
                if (position != -1) {
                    str = TimeFormatter.format(position);
                }
                setTimeText(str);
                // currentTimeView was just looked up by setTimeText, so the progress updates start
                // only when the time view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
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
     * Moves the playlist's current index, then, when the adapter has an item at that index and the
     * service is bound, sends the playlist and a play request with the index; without an item or a
     * service nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter
                .getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the title view makes the next updatePlaybackState write the new track's
                // now-playing text.
                trackTitleView = null;
                // Without a completed binding the same play intent is used to bind; once bound the
                // controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stopping restores the time text to visible, so a pause that ended mid-blink does not leave
     * it hidden; nothing happens before the time view exists.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on first use, then zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when none was saved.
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
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the track-info dialog around a freshly inflated view, or an indeterminate progress
     * dialog for the lookup; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced each time the dialog is built, which
                // prepareTrackInfoDialog forces by removing the old dialog.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)

                        .setTitle(R.string.track_info_dialog_title)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;

                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup, drops the
                                // item and removes the dialog so it is built again next time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    selectedTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown: the info dialog is filled from the stored texts,
     * and the progress dialog starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, line and text show only when its text is non-empty and
                // are set to GONE otherwise; an empty title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            int stringId;
                            String text;

                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                stringId = R.string.track_has_no_title;
                                text = getString(stringId);
                            }

                            titleView.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtistText != null && trackInfoArtistText.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtistText);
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbumText != null && trackInfoAlbumText.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbumText);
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYearText != null && trackInfoYearText.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYearText);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcastText != null && trackInfoShoutcastText.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcastText);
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
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescriptionText != null && trackInfoDescriptionText.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescriptionText);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after the new text is
                                // laid out, returning the dialog to the stored offset after
                                // recreation.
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
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata, assets read their own file, and other items
                // are read remotely; each task reports through a listener that ends in
                // showTrackInfo.
                final AudioItem audioItem = selectedTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the request and shows
                        // empty info.
                        if (isNewHtml(audioItem.uri)) {
                            selectedTrackInfoItem = audioItem;
                            StreamLoadListener listener = new StreamLoadListener(
                                    this, audioItem);
                            StreamMetadataTask task = new StreamMetadataTask(
                                    listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        selectedTrackInfoItem = audioItem;
                        TrackInfoResultHandler listener = new TrackInfoResultHandler(this,
                                audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, so folder audio and URI a.mp3 open audio/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                selectedTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this,
                                            audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from the result and scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        selectedTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // TrackInfoResultHandler and ShowTrackInfoTask call these three around filling the fields:
    // the lookup is over, the dialog opens scrolled to the top, and it is built afresh.
    void ensureCurrentDialogIsClosed() {
        trackInfoTask = null;
        selectedTrackInfoItem = null;
    }

    void prepareTrackInfoImage() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the dialog fields from the item and the lookup result; with a non-empty result the
     * title gains the song title after a blank line, for example Station, a blank line, then Tune.
     */
    private void populateTrackInfo(final AudioItem audioItem,
                                   final TrackInfo2 trackInfo) {
        String shoutcastText = "";
        // The result is compared by reference, so only the instance returned by TrackInfo2.empty
        // counts as empty.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + br + br
                        + trackInfo.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            int status;
            // A non-zero status reads as online, 0 as offline; the listener counts and bitrate
            // follow, one per line.
            if (trackInfo.status != 0)
                status = R.string.metadata_status_online;
            else
                status = R.string.metadata_status_offline;
            shoutcastText = getString(status) + br;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + br;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + br;
            shoutcastText += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + br;
            shoutcastText += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);

        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcastText = shoutcastText;
        // Artist, album and year are cleared here, so onPrepareDialog hides those sections for
        // every item shown through this method.
        trackInfoArtistText = "";
        trackInfoAlbumText = "";
        trackInfoYearText = "";
        trackInfoDescriptionText = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * After the system settings screen, the check runs again: if writing is now allowed and a
     * request is pending it continues to the storage permission, otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionItem != -1) {
                        requestRingtonePermission(pendingPermissionType,
                                pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        return mounted;
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache service's entries with the playlist and the player's state in the
     * background, returning a Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99422 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;
            // Taken once, so a playlist replaced or a service cleared on the main thread while
            // this runs is not seen.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null
                    && activity.audioCacheService != null) {
                // keepCached decides whether downloaded files stay persistent, and connected, read
                // from isAutoDownloadEnabled, decides whether queued items start downloading.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean connected = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean servicePlaylistIsSame = playlist
                            .isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty instead of the service's current item.
                    AudioItem currentAudioItem = servicePlaylistIsSame ? audioService
                            .getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean itemIsPlayingOrPaused = audioItem
                                    .isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(url);

                                // A persistent entry stays persistent only while cached files are
                                // kept and its file is present. A downloaded entry becomes
                                // persistent under the same condition and is reset to NONE
                                // otherwise.
                                if (item.persistent) {
                                    if (!(keepCached && activity
                                            .hasCachedFile(item.fileName))) {
                                        activity.audioCacheService
                                                .setItemPersistent(url, false);
                                        updateList = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean persistent = (keepCached && activity
                                            .hasCachedFile(item.fileName));
                                    if (persistent) {
                                        activity.audioCacheService
                                                .setItemPersistent(url, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(url,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloadable items start downloading when auto-download
                                // is on; rows still marked PLAYING or STREAMING that are not the
                                // service's current item become STOPPED.
                                if (connected
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistIsSame || !itemIsPlayingOrPaused)) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and each of these marks the list
                            // for a redraw.
                            if (servicePlaylistIsSame && itemIsPlayingOrPaused) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        url,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(
                                                        url,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only persistence and downloaded states are reconciled;
                    // playback states are left as they are.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(url);
                                if (item.persistent) {
                                    if (!(keepCached && activity
                                            .hasCachedFile(item.fileName))) {
                                        activity.audioCacheService
                                                .setItemPersistent(url, false);
                                        updateList = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean persistent = (keepCached && activity
                                                .hasCachedFile(item.fileName));
                                        if (persistent) {
                                            activity.audioCacheService
                                                    .setItemPersistent(url,
                                                            true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(url,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is true when any cache entry changed.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled sync leaves the list alone; otherwise a true result redraws every row.
            if (!isCancelled()) {
                if ((Boolean) result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Receives the playlist manager's broadcasts: loaded and expanded playlists replace the
     * screen's playlist, a missing one triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as the same.
                boolean servicePlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The saved repeat and shuffle modes override what the loaded file held; an
                // unknown stored repeat name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio99422_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once, unlike the PLAYLIST_EXPANDED
                    // branch, which does not call savePlaylistFile.
                    savePlaylistFile();

                    // When the service was on this playlist, or had none, it receives the new
                    // instance too.
                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded playlist, one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving or the blink check, and
                // the refresh progress ends here.
                boolean servicePlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio99422_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.Radio99422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name with no
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Receives the audio service's broadcasts and turns them into control updates, but only while
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is read.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException if the state name matches no
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the title and the pause button and resets the time; Stopped
                    // resets progress, shows play and clears the title unless it is the no_track
                    // text; Playing restarts the progress updates; Paused starts the blinking
                    // clock.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackState(); // update seek bar
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list and starts a new cache sync.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position is in milliseconds and defaults to 0; the seek bar moves
                // only once it has been looked up.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(getFormattedPosition(position));
                } else {
                    int position = intent
                            .getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(getFormattedPosition(position));
                }

            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped and the
                // current title is something else, the title is cleared instead, so a stopped
                // track's name does not linger.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message leaves
                // it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
