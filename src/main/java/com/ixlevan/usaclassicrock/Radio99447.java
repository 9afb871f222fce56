/*
 * Drives a radio playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and controls playback by sending intent actions to a bound AudioService, while the
 * service's local broadcasts update the controls, the track title and the elapsed-time display. A
 * playlist manager service loads, expands and saves the playlist and answers through local
 * broadcasts; the playlist itself is passed back and forth through that manager's static
 * current-playlist slot. A bound cache service tracks downloaded files, and CacheSyncTask
 * reconciles its entries with the playlist and the playback state in the background. Bindings and
 * receivers are set up in onStart and torn down in onStop, so most code here first checks for a
 * null service or playlist.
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
 * Handles the control buttons' clicks itself and acts as the adapter's item-click and context-menu
 * listener, so a row tap or long press reaches this class with that row's playlist index.
 */
public class Radio99447 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt. The same value is kept in
     * pendingPermissionRequest and picks the sound type in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Managed dialog ids for showDialog. Preparing dialog 3 starts the info lookup, and a
     * successful lookup then shows dialog 2 with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for state kept across recreation, written in onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Used as a plain true throughout, for feature flags and for handled results.
     */
    private static final boolean ENABLED = true;
    /**
     * Static, so every instance of this screen uses one checker; isParentReachable asks it about
     * the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Intent extra naming a playlist index to start once the service is bound; -1 or absent means
     * none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track info dialog. They live in fields so onPrepareDialog can fill the views
     * from them and onSaveInstanceState can carry them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. It is non-null while the progress dialog waits, and it
     * is saved in the bundle so the lookup can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last stream whose metadata lookup failed. It is volatile, so a write from a
     * lookup callback is visible to the main thread whichever thread runs that callback.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Sound request code and playlist index waiting on a permission answer; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItemId = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int currentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection callback runs. serviceBindRequested covers the gap
     * after bindService, so onStart does not bind twice and onStop still unbinds a bind that has
     * not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on that entry when it
     * is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = ENABLED;
    private boolean shareMenuEnabled = ENABLED;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * Index taken from EXTRA_AUTO_PLAY_TRACK. It is used and reset to -1 by whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    // UI references.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Fetches track information.
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheTask;
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the progress of seekBar and the current time every second
    // while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition gives -1 when there is no position. That case shows 0:00 and
                    // still hands -1 to the seek bar.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing makes the loop end by itself on pause or
                    // stop; updatePlaybackUi posts it again once playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // run
                        // self
                        // every
                        // second
                    }
                } else {
                    // Without a seek bar, only the time text is kept up to date.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the time view instead, since there is no seek bar to post
                        // on.
                        currentTimeView.postDelayed(progressUpdater, 1000); // run
                        // self
                        // every second
                    }
                }
            }
        }
    };
    int fallbackTitleId = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean shouldAutoPlay;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshProgressPending;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Adopts the bound service and reconciles playlists. An empty service gets ours, a service
     * holding the same playlist lends us its instance so both use one object, and a service
     * holding a different playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef. audioService may still come out
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh the controls first. The blinker restarts here if the service is paused on
            // our playlist, because onStop stopped it.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist == null) return;
            if (audioService == null) return;
            final Playlist servicePlaylist = audioService
                    .getPlaylist();

            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // audioService has no playlist, or it has one but it's empty.
                // Restore local playlist.
                audioService.setPlaylist(playlist);
                // Every place in this class that hands the service a playlist sets playerType to 3
                // and turns autostart off.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else {
                // audioService has a nonempty playlist. If it corresponds to
                // ours, make it our playlist.
                if (playlist.isSameAs(servicePlaylist)) {
                    // Swap to the service's instance so both sides share one Playlist object and
                    // see each other's index and state changes.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // Auto-play only when it won't cut in: the service is stopped, or it is paused on some
            // other playlist. Playing anything, or being paused on ours, blocks it.
            final boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // An explicit track from the intent wins over plain auto-play. Both are one-shot and
            // are cleared even when canAutoPlay is false. Example: AutoPlayTrack 4 with the
            // service stopped plays index 4; with the service playing, nothing plays and the 4 is
            // dropped.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the service and marks the binding so onStop unbinds it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat, merges in this screen's Radio99447_cache.dat, and only then
            // starts the sync, so the sync runs over the merged entries.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99447_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so the next onStart binds again.
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };
    private AudioCacheBinding cacheConnectionHolder;

    //Returns description of an item.
    private String describeItem(AudioItem item) {
        // Returns listening_to formatted with the text built here, or an empty string when the
        // item is null or has neither title nor uri.
        String shareText = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A part counts only when it is non-null and non-empty, so blank tags never leave
                // a stray comma or empty parentheses. Example: title Song, no album, artist Band,
                // year 1975 gives Song (Band, 1975); with only a year it gives Song (1975).
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                String displayTitle = title;

                // Add album, artist, year additively
                // "title (album, artist, year)"
                // "title (album, artist)"
                // "title (album, year)"
                // "title (album)"
                // "title (artist, year)"
                // "title (artist)"
                // "title (year)"

                if (hasAlbum || hasArtist || hasYear) {
                    displayTitle += " (";

                    if (hasAlbum) {
                        displayTitle += album;
                        if (hasArtist) {
                            displayTitle += ", " + artist;
                        }
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        displayTitle += artist;
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        displayTitle += year;
                    }
                    displayTitle += ")";
                }

                // Append the item's address.
                if (item.isShareable()) {
                    // displayTitle always holds at least the non-empty title here, so the space is
                    // always added before the uri, as in Song (Band) followed by a space and the
                    // uri.
                    if (displayTitle.length() > 0) {
                        displayTitle += " ";
                    }
                    displayTitle += item.uri;
                }
                shareText = displayTitle;
            } else {
                // Without a title, the uri alone is shared. If the uri is empty too, shareText
                // stays empty and the caller picks a fallback.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test the result for
        // length zero.
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }

        return shareText;
    }

    /**
     * Runs the ringtone, notification or alarm action for playlist index id once writing to
     * storage is allowed. If permission is already granted it runs now. Otherwise it prompts,
     * after a rationale dialog when the platform asks for one, and onRequestPermissionsResult
     * finishes the job with the stored pending index.
     */
    private void requestStoragePermission(int requestCode, int id) {
        // Remember request and check for permission.
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = id;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Check for already-granted permission.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // We already have permission.
            switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST:
                setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_REQUEST:
                setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_REQUEST:
                setRingtone(id, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The action ran at once, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingPermissionItemId = -1;
        } else {
            // Need to ask for permission.
            // Do we need to explain permission?
            final boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                // Explain permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the stored request code, which still holds requestCode
                                    // while this dialog is open.
                                    ActivityCompat
                                            .requestPermissions(
                                                    Radio99447.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Remove pending settings operation.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItemId = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Remove pending settings operation.
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                            }
                        });
            } else {
                // Just request permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio99447_playlist.json, passing maxAge
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.LOAD", null, this,
                Radio99447_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99447_playlist.json");
        intent.putExtra(
                "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    //Callback when track information has been retrieved.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Artist, album and year are passed empty, so their dialog sections stay hidden.
        showTrackInfo(item, info, "", "", "");
    }

    // A file's tags go in artist, album and year; a stream has none.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final String artist,
            final String album, final String year) {
        // Cleared on the calling thread before posting, so a later onSaveInstanceState no longer
        // stores the item and a recreated screen does not restart a finished lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Posting through uiHandler runs the dialog switch on the main thread, whichever
            // thread calls this method.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Info counts as present only when it is non-null and not the very object
                    // TrackInfo2.empty() returns now, because the comparison is by reference.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // Example: item title Station with song title Tune gives Station, a blank
                        // line, then Tune. An empty song title leaves just Station.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline
                        		+ info.getSongTitle() : item.title;
                        // The status block has one line each for online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // by the platform line separator.
                        shoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            		info.currentListeners, info.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            		info.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            		info.maxListeners)
                            + newline
                        	+ getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                    	trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Empty artist, album and year make onPrepareDialog hide their sections.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // The description always comes from the item, and the scroll position starts
                    // at the top for new content.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The lookup failed: the progress dialog gives way to the error dialog (id 4).
    private void showTrackInfoError() {
        // The same clearing as in showTrackInfo, so a recreated activity does not restart the
        // failed lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showDialog(4);
                }
            });
        }
    }

    //Sets shuffle mode for playlist.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the local playlist and the service playlist get the mode. After onServiceConnected
        // they can be one shared object, in which case it is simply set twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService
                    .getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save in preferences.
        {
            // Stored under PLAYLIST_MODE, which getPlaylistMode reads before any playlist value,
            // so the choice survives reloads. commit writes synchronously.
            final SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(
                            "PLAYLIST_MODE",
                            mode.name());
                    editor.commit();
                }
            }
        }

        // Menu callers pass null to change the mode silently; the toolbar toggle passes a message
        // to show as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist and stores it under
     * REPEAT_MODE, which the playlist-manager receiver reapplies to every loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save in preferences.
        {
            final SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE",
                            mode.name());
                    editor.commit();
                }
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or a touch outside the
     * dialog goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message,
            final DialogInterface.OnClickListener confirmHandler,
            final DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Shows exactly one of play and pause. The flag is ignored unless the service holds our
     * playlist, so playback of any other playlist leaves the play button showing here.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();
        // Looked up on first use and kept for later calls.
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

    /**
     * True when html is present and differs from the last failed stream uri. onPrepareDialog
     * passes a stream uri here to decide whether to query its metadata again. Example: after a
     * failure on uri U, isNewHtml(U) is false and only the title is shown.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * After a confirm dialog, sends the user to the system screen that grants this app
     * write-settings access. onActivityResult with WRITE_SETTINGS_REQUEST then goes on to the
     * storage permission for the remembered request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        // Remember request and send user to settings UI.
        pendingPermissionRequest = requestCode;
        pendingPermissionItemId = id;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the screen for this app rather than the
                            // general list of apps.
                            intent.setData(Uri
                                    .parse("package:com.ixlevan.usaclassicrock"));
                            startActivityForResult(intent,
                                    WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Remove pending settings operation.
                            pendingPermissionRequest = -1;
                            pendingPermissionItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Remove pending settings operation.
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                    }
                });
    }

    //Shows a pop up message.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is created once and reused, with its text replaced for each
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //Apply themes to various elements.
    private void applyToolbarTheme(int swatchColor) {
        // -1 means there is no swatch. The text color of the toolbar theme is used if that theme
        // is defined; otherwise currentColor keeps its earlier value.
        if (swatchColor == -1) {
            // No swatch color available, so try defined theme.
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, themeId));
            }
        } else {
            // Swatch color available, so use it.
            currentColor = swatchColor;
        }
        {
            // secondaryColor starts as currentColor and is adjusted through the toolbar theme when
            // one resolves.
            secondaryColor = currentColor;
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(
                        ThemeUtils.getThemedContext(this, themeId),
                        currentColor);
            }
        }
        // Set color of dependent items.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(currentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(currentColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in this order: external storage is mounted, the index is valid, the item is not a
     * live stream, and for ringtones there is a phone radio. Each failure shows a long toast
     * naming the sound type. On success, SetRingtoneService gets the item, the playlist folder and
     * the type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(final int id, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                item = playlist.getItem(id);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {
                    final Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds and keeps the time view on first use, and does nothing if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes index id current in the local playlist, hands the playlist to the service, and starts
     * a play intent for that index. The index is set even when the method returns early because
     * the adapter has no such row or the service is not bound.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(id) : null;
        // Nothing plays until the service is bound; the chosen index stays current in the
        // playlist.
        if (track == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // The intent is built from the service's own action and class and started with
        // startService, so the service keeps running beyond this binding.
        final Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", id);
        startService(intent);

        // Dropping the cached title view makes updatePlaybackUi fetch the service's now-playing
        // text, which it does only while this field is null.
        trackTitleView = null;
        // The same intent doubles as the bind intent when no binding exists yet;
        // onServiceConnected then refreshes the UI.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Also keeps the text in statusText, which is saved across recreation and compared against
     * no_track when playback stops.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, and every caller here
     * passes one of the three handled types.
     */
    private String getTypeLabel(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Gives radio_event: the word Radio in lower case with _event appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    //Expands the playlist
    private void expandPlaylist() {
        // The manager expands a fresh playlist from the resource arrays named below, with
        // SAVE_AFTER_EXPANDING set. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR
        // broadcast with the ERROR_EXPANDING status.
        final Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99447_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.key = "Radio99447/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is OFF here, but the receiver replaces it with the saved REPEAT_MODE once
        // expansion finishes.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist goes to the manager through its static current-playlist slot rather than in
        // the intent; the receiver later reads the result back from the same slot.
        Radio99447_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99447_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99447_track_titles);
        intent.putExtra(
                "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99447_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99447_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
                "Radio99447_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                ENABLED);
        startService(intent);

        // Progress shows until the expanded or error broadcast hides it. If the menu does not
        // exist yet, the request waits for onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one, then restores the saved list position. When the service is bound, it also runs any
     * pending auto-play, with the same rules as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio99447));

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // With no service yet, the auto-play fields stay set for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isActive = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                final boolean isActive = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so return before the reset below.
                return;
            }
            shouldAutoPlay = false;
        }
    }

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and playback
	 * state live in the separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the mode in this order: saved PLAYLIST_MODE, then the local playlist, then the
	 * service, then SEQUENTIAL. Example: a stored SHUFFLE wins even if the playlist says
	 * SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row that savePlaybackState stored, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, its playback state name
	 * and current index, in the per-activity preferences. It runs in onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so the top is stored
			// instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// Save in preferences.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSameAs ours. UI refreshes and service
	 * broadcasts are skipped otherwise.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below VERSION_CODES.M there is no runtime write-settings approval, so true is returned
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}
		return ENABLED;
	}

	/**
	 * Assumes a phone when no TelephonyManager is returned; otherwise any phone type except
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean hasPhoneService()
	{
		boolean available = ENABLED;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return available;
	}

	/**
	 * Only fully mounted storage counts; states such as read-only mounting return false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the refresh menu item exists, its action view is expanded now. Otherwise
	 * refreshProgressPending tells onCreateOptionsMenu to do it once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = ENABLED;
		}
	}

	/**
	 * Also cancels a pending request, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Fills the title, time and play/pause state from the service, but only when the service holds
	 * our playlist. The title is fetched only while the title view reference is null, which
	 * playTrack and onStop arrange. While playing, it posts progressUpdater, which then keeps
	 * itself going every second.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive())
		{
			// An inactive service only resets the time to 0:00.
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTime(currentPosition != -1 ?
					TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000); // run self every second
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// host is set before execute because doInBackground reaches the playlist and both services
		// through it.
		cacheTask.host = this;
		cacheTask.execute();
	}

	/**
	 * The playlist goes into the manager's static slot first, since the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.action.SAVE", null, this, Radio99447_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
			"Radio99447_playlist.json");
		Radio99447_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// When the service playlist still matches our current one, only the playback state
				// is carried over. Otherwise the service playlist must be the same as the new one,
				// or the service is left alone.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is looked up in the new playlist, first as
					// an item and then by uri. Example: index 3 points elsewhere and the current
					// item sits at 5 in the new list, so 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever both the service and the new playlist exist and the early return
			// was not taken, so the service adopts the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int id)
	{
		// Negative ids are ignored; any other id plays that playlist index.
		if (id < 0) return;
		playTrack(id);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int id)
	{
		// Row ids are playlist indices and become the item id of every entry. The group id selects
		// the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if (playlist != null && playlist.isValidIndex(id))
		{
			final AudioItem item = playlist.getItem(id);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item still gets the sound and share entries, under a generic header.
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled && hasPhoneService())
			{
				contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio99447_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Back from the write-settings screen. If writing is now allowed and a request is still
		// pending, the chain goes on to the storage permission; otherwise the pending request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionItemId != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingPermissionItemId);
				}
			}
			else
			{
				// Remove pending operation.
				pendingPermissionRequest = -1;
				pendingPermissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Play hands our playlist to the service and starts at the playlist's current index, or at
		// 0 without a playlist. Pause and stop send the service's own actions. Each of these
		// branches needs a bound service and otherwise does nothing.
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on our playlist, the service moves to the other track.
				// Otherwise only the local playlist index moves and the list is redrawn; nothing
				// plays.
				if (isPlaybackActive())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist
							.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The current mode is read through getPlaylistMode, so a saved preference decides
				// the toggle. SEQUENTIAL flips to SHUFFLE, and anything else flips back to
				// SEQUENTIAL.
				if (getPlaylistMode() ==
						Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null mode or a missing
				// playlist counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
				case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

				case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

				case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist index and the group id picks the action. Groups not matched
		// here, and an item id of -1, go to the superclass.
		boolean handled = false;
		int id = menuItem.getItemId();
		if (id != -1)
		{
			id = menuItem.getGroupId();
			// Track info remembers the item and shows the progress dialog, whose preparation
			// starts the lookup.
			if (id == 6)
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItem.getItemId());
					if (item != null)
					{
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = ENABLED;
			}
			else if (id == 1)
			{
				// Without write-settings access, the user is sent to that screen first; with it,
				// the storage permission comes next, and setRingtone runs last.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						// Already has permission to set ringtone, so set it.
						requestStoragePermission(PERMISSION_RINGTONE_REQUEST, menuItem.getItemId());
					}
					else
					{
						// Ask user for permission to write settings.
						requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, menuItem.getItemId());
					}
				}
				handled = ENABLED;
			}
			else if (id == 2)
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(PERMISSION_NOTIFICATION_REQUEST,
							menuItem.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST,
							menuItem.getItemId());
					}
				}
				handled = ENABLED;
			}
			else if (id == 3)
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(PERMISSION_ALARM_REQUEST,
							menuItem.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST,
							menuItem.getItemId());
					}
				}
				handled = ENABLED;
			}
			else if (id == 4)
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(menuItem.getItemId());
						if (item != null)
						{
							// Shares the item's description, or listening_to with the fallback
							// label when the item yields no text.
							String shareText = describeItem(item);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
									AccentColors.getLabel(this, fallbackTitleId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				handled = ENABLED;
			}
			else if (id == 17)
			{
				// Group 17 sends the stop action only when this index is the current item of our
				// playlist in the service.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItem.getItemId()))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = ENABLED;
			}
			else if (id == 16)
			{
				// Group 16 does the same with the pause action.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItem.getItemId()))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				handled = ENABLED;
			}
			else if (id == 18)
			{
				// Group 18 stops playback directly if the index is current on the service. In
				// either case it sets the cached size of the item's uri to 0 when the cache
				// service is bound. The list is redrawn only if something was done.
				if (audioService != null && playlist != null)
				{
					boolean needNotify = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItem.getItemId()))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(menuItem.getItemId()), 0);
						}
						needNotify = ENABLED;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(menuItem.getItemId()), 0);
						needNotify = ENABLED;
					}
					if (needNotify)
					{
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = ENABLED;
			}
			else if (id == 14 || id == 15)
			{
				// Groups 14 and 15 both play the chosen index.
				playTrack(menuItem.getItemId());
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = ENABLED;
			}
			else if (id == 11)
			{
				// Group 11 downloads a downloadable, non-live item and passes along a
				// PendingIntent that plays this index through AudioService as the autoplay intent.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItem.getItemId());
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						final PendingIntent playIntent;
						{
							// Each PendingIntent gets a fresh request code from IdGenerator. Equal
							// intents with equal request codes and flags 0 would otherwise resolve
							// to one existing PendingIntent that keeps its old extras.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = item.title;
							int index = menuItem.getItemId();
							Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
							intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
							if (playlist != null)
							{
								intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99447_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
							}
							// A second PendingIntent wraps the manager intent that loads
							// Radio99447_playlist.json and travels inside the play intent.
							Intent playlistLoadIntent = Radio99447_PlaylistManager.createLoadIntent(this,
								"Radio99447_playlist.json");
							intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						}
						if (playIntent != null)
						{
							// Uses the bound cache service directly. When it is not bound, starts
							// AudioCacheService with a DOWNLOAD intent carrying the uri, the
							// autoplay flag and the play intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri,
										false, ENABLED, playIntent);
							}
							else
							{
								Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
								intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", ENABLED);
								intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT",
									playIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = ENABLED;
			}
			else if (id == 12)
			{
				// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD
				// intent.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItem.getItemId());
					if (item != null)
					{
						if (item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								final Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
								intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								audioCacheService.download(item.uri);
							}
						}
					}
				}
				handled = ENABLED;
			}
			else if (id  == 19)
			{
				// Group 19 deletes the cached file for the item's uri, through the bound service
				// or a DELETE intent.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(menuItem.getItemId());
					if (item != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteFile(item.uri);
						}
					}
				}
				handled = ENABLED;
			}
			else if (id  == 13)
			{
				// Group 13 cancels a download, and only when the cache service is bound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(menuItem.getItemId());
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				handled = ENABLED;
			}
		}
		if (!handled)
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls from a ViewStub, the list, and the saved dialog and refresh state.
		// It then decides how to get the playlist: a manager load for an expandable playlist, or a
		// direct build from resources otherwise. Auto-play is armed only on a fresh launch that
		// did not come from a notification.
		super.onCreate(savedInstanceState);
 		// Get local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99447_activity_title);
		{
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				// With View.NO_ID the inflated root keeps the id from its own layout.
				stub.setInflatedId(View.NO_ID);
				final View inflated = stub.inflate();
				if (inflated == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// Save play button in case it changes in configurations.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Save pause button in case it changes in configurations.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Save stop button in case it changes in configurations.
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up the list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter content changes do not alter the RecyclerView's own size, which
		// lets it skip a full relayout on such changes.
		recyclerView.setHasFixedSize(ENABLED);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1)
		{
			// AccentColors.getDefault supplies the id whose label is the share fallback.
			fallbackTitleId = AccentColors.getDefault(this);
		}

		// Set when a lookup was under way at save time. The lookup dialog can then restart it, and
		// the playlist is reloaded at once.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

			// A saved pending item means the info lookup was cut off by recreation.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) gettingTrackInfo = ENABLED;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restores the title text right away, before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressPending =
					savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent startingIntent = getIntent();
		boolean fromNotification = false;
		if (startingIntent != null)
		{
			// Read on every creation, since getIntent returns the launch intent again after
			// recreation; shouldAutoPlay below is armed only on a fresh start.
			autoPlayTrack = startingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		if (savedInstanceState == null && !fromNotification)
		{
			shouldAutoPlay = ENABLED;
		}

		// While the manager is already loading, no second load starts. The expandable state then
		// comes from the bundle, or is computed again on a fresh start.
		if (!Radio99447_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99447_track_types,
					R.array.Radio99447_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = ENABLED;

				// Reload at once while track info is shown, else accept a day-old playlist.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that is not expandable is built straight from the resource arrays and
				// shown without the manager.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio99447/radio_playlist_29";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio99447_track_files,
						R.array.Radio99447_track_titles,
						R.array.Radio99447_track_descriptions,
						R.array.Radio99447_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start, both fields come from one isExpandable check.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio99447_track_types,
						R.array.Radio99447_track_files);
			}
			// A manager expansion still running shows the refresh progress again.
			if (Radio99447_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember starting rotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks for theme colors until onToolbarSwatchReady provides a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Managed dialogs are created once per id and prepared again by onPrepareDialog on each
		// show, until removeDialog drops them.
		Dialog dialog = null;
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// The inflated view is kept in trackInfoView so onPrepareDialog and
					// onSaveInstanceState can reach its fields and its scroll view.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int which)
									{
										// Closing the dialog either way clears showingTrackInfo,
										// so the fields are not refilled and the scroll offset is
										// no longer saved.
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
								}).create();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(ENABLED);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Acts only while a task runs; once a result has arrived,
								// showTrackInfo or showTrackInfoError removes the dialog itself.
								// Removing it here means the next request creates a fresh dialog,
								// and its preparation starts a new lookup.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(ENABLED);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				}
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// needRefreshAction keeps the refresh item and records it for showRefreshProgress. A
		// progress request made before the menu existed is carried out here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressPending)
			{
				showRefreshProgress();
			}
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
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running lookup and drops the service reference; the unbinding itself happens
		// in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(ENABLED);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled stays false for the two shuffle items, so they are also passed to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = ENABLED;
				}
				break;

			case R.id.repeat_mode_all:
				// The repeat items change nothing without a playlist and then go to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = ENABLED;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = ENABLED;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = ENABLED;
				}
				break;

			case R.id.share:
				String shareText = "";
				// With an active service, shares its now-playing text, skipped when that is the
				// no_track text, followed by a space and the current item's uri when the item is
				// shareable. Otherwise it describes the playlist's current item. Empty text falls
				// back to listening_to with the fallback label. Example: now playing Tune gives
				// the listening_to text for Tune, a space, then the uri.
				if (audioService != null && audioService.isActive())
				{
					String titleString = audioService.getNowPlayingText();
					if (titleString != null && titleString.length() > 0 &&
							!titleString.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, titleString);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isShareable())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null &&
							playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = describeItem(currentItem);
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
						AccentColors.getLabel(this, fallbackTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = ENABLED;
				break;

			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;

			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = ENABLED;
				break;

			case R.id.refresh:
    			// Saves the list position before expansion replaces the playlist, so
    			// refreshAdapter can scroll back to it.
    			savePlaybackState();
   				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = ENABLED;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Persists the list position and playback state whenever the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Refills the info dialog from the fields on each show. For the progress dialog, it starts
		// the lookup for pendingTrackItem.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				{
					// Fields are filled only while showingTrackInfo is true; otherwise the views
					// keep their last content.
					if (showingTrackInfo && trackInfoView != null)
					{
						{
							TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
							if (trackTitleView != null)
							{
								// A null or empty title shows track_has_no_title.
								String text = getString(R.string.track_has_no_title);
								if (trackInfoTitle != null)
								{
									if (trackInfoTitle.length() > 0)
									{
										text = trackInfoTitle;
									}
								}
								trackTitleView.setText(text);
							}
						}

						{
							// Each optional section has a heading, a divider and a text. It is
							// shown with its value, or hidden whole when the value is null or
							// empty, and the same pattern repeats for album, year, status and
							// description.
							View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
							View artistLineView = trackInfoView.findViewById(R.id.artist_line);
							TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
							String text = null;
							boolean valueFound = false;
							if (trackInfoArtist != null)
							{
								if (trackInfoArtist.length() > 0)
								{
									text = trackInfoArtist;
									valueFound = ENABLED;
								}
							}
							if (valueFound)
							{
								if (artistHeadingView != null)
								{
									artistHeadingView.setVisibility(View.VISIBLE);
								}
								if (artistLineView != null)
								{
									artistLineView.setVisibility(View.VISIBLE);
								}
								if (artistTextView != null)
								{
									artistTextView.setText(text);
									artistTextView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (artistHeadingView != null)
								{
									artistHeadingView.setVisibility(View.GONE);
								}
								if (artistLineView != null)
								{
									artistLineView.setVisibility(View.GONE);
								}
								if (artistTextView != null)
								{
									artistTextView.setVisibility(View.GONE);
								}
							}
						}

						{
							View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
							View albumLineView = trackInfoView.findViewById(R.id.album_line);
							TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
							String text = null;
							boolean valueFound = false;
							if (trackInfoAlbum != null)
							{
								if (trackInfoAlbum.length() > 0)
								{
									text = trackInfoAlbum;
									valueFound = ENABLED;
								}
							}
							if (valueFound)
							{
								if (albumHeadingView != null)
								{
									albumHeadingView.setVisibility(View.VISIBLE);
								}
								if (albumLineView != null)
								{
									albumLineView.setVisibility(View.VISIBLE);
								}
								if (albumTextView != null)
								{
									albumTextView.setText(text);
									albumTextView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (albumHeadingView != null)
								{
									albumHeadingView.setVisibility(View.GONE);
								}
								if (albumLineView != null)
								{
									albumLineView.setVisibility(View.GONE);
								}
								if (albumTextView != null)
								{
									albumTextView.setVisibility(View.GONE);
								}
							}
						}

						{
							View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
							View yearLineView = trackInfoView.findViewById(R.id.year_line);
							TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
							String text = null;
							boolean valueFound = false;
							if (trackInfoYear != null)
							{
								if (trackInfoYear.length() > 0)
								{
									text = trackInfoYear;
									valueFound = ENABLED;
								}
							}
							if (valueFound)
							{
								if (yearHeadingView != null)
								{
									yearHeadingView.setVisibility(View.VISIBLE);
								}
								if (yearLineView != null)
								{
									yearLineView.setVisibility(View.VISIBLE);
								}
								if (yearTextView != null)
								{
									yearTextView.setText(text);
									yearTextView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (yearHeadingView != null)
								{
									yearHeadingView.setVisibility(View.GONE);
								}
								if (yearLineView != null)
								{
									yearLineView.setVisibility(View.GONE);
								}
								if (yearTextView != null)
								{
									yearTextView.setVisibility(View.GONE);
								}
							}
						}

						{
							View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
							View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
							String text = null;
							boolean valueFound = false;
							if (trackInfoShoutcast != null)
							{
								if (trackInfoShoutcast.length() > 0)
								{
									text = trackInfoShoutcast;
									valueFound = ENABLED;
								}
							}
							if (valueFound)
							{
								if (shoutcastHeadingView != null)
								{
									shoutcastHeadingView.setVisibility(View.VISIBLE);
								}
								if (shoutcastLineView != null)
								{
									shoutcastLineView.setVisibility(View.VISIBLE);
								}
								if (shoutcastTextView != null)
								{
									shoutcastTextView.setText(text);
									shoutcastTextView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (shoutcastHeadingView != null)
								{
									shoutcastHeadingView.setVisibility(View.GONE);
								}
								if (shoutcastLineView != null)
								{
									shoutcastLineView.setVisibility(View.GONE);
								}
								if (shoutcastTextView != null)
								{
									shoutcastTextView.setVisibility(View.GONE);
								}
							}
						}

						{
							View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
							View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
							TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
							String text = null;
							boolean valueFound = false;
							if (trackInfoDescription != null)
							{
								if (trackInfoDescription.length() > 0)
								{
									text = trackInfoDescription;
									valueFound = ENABLED;
								}
							}
							if (valueFound)
							{
								if (descriptionHeadingView != null)
								{
									descriptionHeadingView.setVisibility(View.VISIBLE);
								}
								if (descriptionLineView != null)
								{
									descriptionLineView.setVisibility(View.VISIBLE);
								}
								if (descriptionTextView != null)
								{
									descriptionTextView.setText(text);
									descriptionTextView.setVisibility(View.VISIBLE);
									final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null)
									{
										// Scrolling is posted so it runs after the new text is
										// laid out, since ScrollView limits scrollTo to the
										// content's current size.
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
								if (descriptionHeadingView != null)
								{
									descriptionHeadingView.setVisibility(View.GONE);
								}
								if (descriptionLineView != null)
								{
									descriptionLineView.setVisibility(View.GONE);
								}
								if (descriptionTextView != null)
								{
									descriptionTextView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					// Without a pending item there is nothing to fetch, so the leftover progress
					// dialog is removed.
					if (pendingTrackItem != null)
					{
						final AudioItem item = pendingTrackItem;
						// Live streams query their metadata unless this uri already failed, in
						// which case only the title is shown.
						if (item.type.isLiveStream())
						{
							if (isNewHtml(item.uri))
							{
								pendingTrackItem = item;
								final TrackInfoTaskCallback listener =
										new TrackInfoTaskCallback()
								{
									@Override
									public void onError(String html)
									{
										// A stream that gave no answer (its own uri comes back)
										// shows only the title and may be tried again. Any other
										// failure marks the uri as bad and shows the error dialog.
										if (html == null || !html.equals(item.uri))
										{
											lastBadHtml = item.uri;
											showTrackInfoError();
										}
										else
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									}

									@Override
									public void onComplete(String artist, String album, String year, String html)
									{
										showTrackInfo(item, TrackInfo2.parse(html));
									}
								};
								StreamMetadataTask streamTask = new StreamMetadataTask(listener);
								// The task is kept so a cancel or onDestroy can stop it.
								trackInfoTask = streamTask;
								streamTask.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, TrackInfo2.empty());
							}
						}
						else
						{
							// Files read their tags instead: bundled assets through a file
							// descriptor, others through a remote lookup. Artist, album and year
							// then fill their sections.
							pendingTrackItem = item;
							final TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
							{
								@Override
								public void onError(String html)
								{
									// Any failure for a file shows the error dialog; unlike a
									// stream, no uri is remembered.
									showTrackInfoError();
								}

								@Override
								public void onComplete(String artist, String album, String year, String html)
								{
									showTrackInfo(item, TrackInfo2.parse(html), artist, album, year);
								}
							};
							if (item.isAsset())
							{
								AssetInfoTask assetTask = new AssetInfoTask(listener);
								trackInfoTask = assetTask;
								try
								{
									// Example: folder music and uri a.mp3 open music/a.mp3; a null
									// or empty folder opens a.mp3.
									String assetFileName = item.uri;
									String assetFolder = playlist != null ? playlist.folder : null;
									String path = assetFileName;
									if (assetFolder != null && !"".equals(assetFolder))
									{
										path = assetFolder + "/" + assetFileName;
									}
									AssetFileDescriptor afd = getAssets().openFd(path);
									assetTask.execute(afd);
								}
								catch (IOException ex)
								{
									// An unreadable asset still gets a dialog, showing only the
									// title and description.
									ex.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if (uiHandler != null)
									{
										uiHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													showTrackInfo(item, TrackInfo2.empty());
												}
											});
									}
								}
							}
							else
							{
								RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
								trackInfoTask = remoteTask;
								remoteTask.execute(item.uri);
							}
						}
					}
					else
					{
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Runs the pending action for the stored index if the first result was granted, then
		// always clears the pending pair, even for unrelated codes.
		switch (requestCode)
		{
			case PERMISSION_RINGTONE_REQUEST:
				{
					// An empty result array, which an interrupted request can give, counts as
					// denied.
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case PERMISSION_NOTIFICATION_REQUEST:
				{
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case PERMISSION_ALARM_REQUEST:
				{
					if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to a stopped screen, a playlist whose stored status is EXPANDED is expanded
		// again, and a SAVED one is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio99447_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = ENABLED;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the lookup, the dialog contents and the refresh fields that onCreate reads back.
		// The scroll offset is read from the live view only while the info dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		// Binds both services and registers the three local receivers, each once, to match the
		// unbinding and unregistering in onStop.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent is used only for binding; onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			final Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
		// it inside this process reach them.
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date in case the service is already bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is still busy with it.
		boolean shouldSave = false;
		if (playlistExpandable)
		{
			if (!Radio99447_PlaylistManager.isBusySaving(this))
			{
				shouldSave = ENABLED;
			}
		}
		if (shouldSave)
		{
			savePlaylist();
		}
		// A sync still running is cancelled; the next cache connection starts a new one.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blinker is started again from onServiceConnected after the next bind if still
		// paused.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		// The blinker may have left the time hidden, so it is made visible.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// serviceBindRequested also covers a bind that has not connected yet, which still needs
		// unbindService.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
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

		// Dropped so the views are looked up again, and so the next updatePlaybackUi refreshes the
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int toolbarColor)
	{
		// Use the swatch color for the music controls if provided.
		if (windowColor != -1)
		{
			// A windowColor of -1 leaves the controls' background alone.
			this.toolbarColor = windowColor;

			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// Repeat setup of correct color scheme.
		applyToolbarTheme(toolbarColor);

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

// Receives messages when a ringtone operation finishes or errors.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Neither result is acted upon.
			if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

// Receives notifications of events that are broadcast by AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

//Receiving notifications from PlaylistManager
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Loaded and expanded playlists are read from the manager's static slot, given the saved
		// repeat and shuffle modes, synced with the service and shown. A failed load triggers a
		// fresh expansion from resources.
		String action = intent.getAction();
		if ("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
		{
			// Hand the new playlist to the service only if it has none or it has ours.
			boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			// updateService was decided against the old playlist, before the swap below. Every
			// load then reapplies the saved repeat setting and getPlaylistMode, whatever the file
			// held.
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
					getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist newPlaylist = Radio99447_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
				playlist.repeatMode = mode;
				playlist.shuffleMode = shuffleMode;
				// Syncing before refreshAdapter means its auto-play check already sees the service
				// on this playlist.
				syncServicePlaylist(playlist);
				refreshAdapter();
				// The loaded playlist, with the reapplied modes, is written back to the file.
				savePlaylist();
				if (updateService)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updatePlaybackUi();
				if (audioService != null)
				{
					if (isPlaybackActive())
					{
						if (audioService.getState() == AudioService
								.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
		}
		else if ("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action))
		{
			// No saved playlist could be used, so it is built again from resources.
			expandPlaylist();
		}
		else if ("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
		{
			boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(
					getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist newPlaylist = Radio99447_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
				playlist.repeatMode = mode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshAdapter();
				if (updateService)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}
			// Progress is hidden even when no playlist came back.
			hideRefreshProgress();
		}
		else if ("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
		{
		}
		else if ("com.ixlevan.usaclassicrock.Radio99447.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent
					.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				// Only ERROR_EXPANDING changes anything: it ends the refresh progress. A status
				// name that is not a constant makes valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING: {
					hideRefreshProgress();
				}
					break;
				default:
					break;
				}
			}
		}
	}
}

// Receives messages from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds our playlist, so playback of
			// another playlist never changes this screen.
			if (!isPlaybackActive())
			{
				return;
			}
			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent
						.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				intent.getIntExtra(
						"com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
						0);
				// The state name must match an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(stateString);
				switch (playbackState) {
				// Preparing shows the new title and the pause button, and resets the time to zero
				// without blinking.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(ENABLED);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
					break;

				// Paused shows the play button and makes the time blink.
				case Paused: {
					updatePlayControls(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
					break;

				case Playing: {
					// Playing goes through updatePlaybackUi, which restarts the one-second
					// updater.
					updatePlaybackUi();
					updatePlayControls(ENABLED);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
					break;

				case Stopped: {
					// Stopped looks up the seek bar, zeroes the progress and time, and shows the
					// play button.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayControls(false);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear title if not already cleared
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
				}
					break;
				default:
					break;
				}
				// Every state change redraws the rows.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				startCacheSync();

			} else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				// The progress timer keeps the current time actively updated.
				// Here, we get occasional updates to make sure.
				if (seekBar != null) {
					// A missing extra counts as position 0.
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is blanked, unless
				// the title already reads no_track, in which case the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message; a missing message leaves the title
				// unchanged.
				String errorMessage = intent
						.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//A background task to sync permanent files with those recently in the playlist.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by startCacheSync before execute; all playlist and service access goes through it.
         */
        Radio99447 host;

        @Override
        protected void onCancelled () {
        }

        @Override
        protected Object doInBackground (Object[]params) {
            boolean fileListChanged = false;
            // Taken once, so a playlist swapped or a service cleared on the main thread while
            // this runs does not change the list being walked.
            final Playlist playlist = host.playlist;
            final AudioService audioService = host.audioService;
            if (playlist == null || host.audioCacheService == null) {
                if (playlist != null) {
                    final AudioCacheService service = host.audioCacheService;
                }
            } else {
                // Read once per run, so every item is checked against the same settings.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Only items of our playlist can match the now-playing item; otherwise each
                    // item is compared with AudioItem.empty().
                    final boolean isInPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem nowPlayingItem = isInPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) break;
                      final AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            final String itemUri = playlistItem.uri;
                            final boolean isPlaying = playlistItem.isSameAs(nowPlayingItem);
                            if (host.audioCacheService.hasItem(itemUri)) {
                                final CacheItem cacheItem =
                                  host.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.persistent) {
                                    boolean fileExists = false;
                                    if (keepCached && host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        final String audioPath =
                                            host.audioCacheService.getFilePath(
                                              cacheItem.fileName);
                                        fileExists = new File(audioPath).exists();
                                    }
                                    // Example: with keepCached on and the file present,
                                    // persistence stays; once the file is deleted, persistence is
                                    // dropped and the list is marked changed.
                                    if (fileExists == false) {
                                        host.audioCacheService.setItemPersistent(itemUri, false);
                                        fileListChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCached && host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        final String audioPath =
                                            host.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(audioPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        host.audioCacheService.setItemPersistent(itemUri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    fileListChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading. An entry left PLAYING or STREAMING
                                // that is not the current item is set to STOPPED.
                                if (autoDownload &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        host.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                    (!isInPlaylist || !isPlaying)) {
                                    host.audioCacheService.setItemStatus(itemUri,
                                        CacheItem.CacheState.STOPPED);
                                    fileListChanged = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (isInPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    fileListChanged = true;
                                } else if (audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(itemUri,
                                        CacheItem.CacheState.PAUSED);
                                    fileListChanged = true;
                                }
                                }
                        }
                    }
                } else {

                    // Without a bound audio service only the file checks run, and play states are
                    // left as they are.
                    final int playlistSize = playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize; ++itemIndex) {
                        if (isCancelled()) break;
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            if (host.audioCacheService.hasItem(itemUri)) {
                                final CacheItem itemCache =
                                    host.audioCacheService.getCacheItem(itemUri);
                                if (itemCache.persistent) {
                                    boolean fileExists = false;
                                    if (keepCached && host.audioCacheService != null &&
                                        itemCache.fileName != null &&
                                        itemCache.fileName.length() > 0) {
                                        final String audioPath =
                                            host.audioCacheService.getFilePath(
                                                itemCache.fileName);
                                        if (new File(audioPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists == false) {
                                        host.audioCacheService.setItemPersistent(itemUri, false);
                                        fileListChanged = true;
                                    }
                                }
                                else if (itemCache.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepCached && host.audioCacheService != null &&
                                        itemCache.fileName != null &&
                                        itemCache.fileName.length() > 0) {
                                        final String audioPath =
                                            host.audioCacheService.getFilePath(itemCache.fileName);
                                        if (new File(audioPath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        host.audioCacheService.setItemPersistent(itemUri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    fileListChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return fileListChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && (Boolean) result == true && host.recyclerView != null) {
                // Notify adapter to redraw rows.
                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


}
