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
 * Acts as its own listener three ways: View.OnClickListener for the transport buttons wired in
 * onCreate, and PlaylistAdapter's item-click and context-menu callbacks, which reach the adapter
 * because refreshPlaylistAdapter passes this activity to the PlaylistAdapter constructor.
 */
public class Radio99442 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; it is consulted only by isParentReachable,
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Ids for managed dialogs: showDialog builds each through onCreateDialog once and runs
     * onPrepareDialog on each show. The error dialog requested with id 4 in showTrackInfoError has
     * no case in onCreateDialog, so it falls to the default branch that calls
     * super.onCreateDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the SharedPreferences file returned by getPrefs, which holds PLAYLIST_MODE and
     * REPEAT_MODE. Scroll position and player state go through getPreferences instead, a separate
     * activity-private file.
     */
    private static final String KeyPrefix = "com.ixlevan.usaclassicrock.AudioActivity";
    /**
     * File the playlist manager loads from and saves to; the same name goes into the load, expand
     * and save intents and into the load intent carried by a download-and-play request.
     */
    private static final String PlaylistFilename = "Radio99442_playlist.json";
    /**
     * Joined to the "Radio99442/" prefix as the key of both the resource-built and the expanded
     * playlist.
     */
    private static final String PlaylistKey = "radio_playlist_24";

    /**
     * -1 means not yet chosen; onCreate fills it from AccentColors.getDefault, and it supplies the
     * label in the fallback share text when no track text can be built.
     */
    int appNameResId = -1;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row a ringtone
     * request is for while the user answers a dialog, the system settings screen or the runtime
     * permission prompt. -1 in either field means nothing is pending; each end of that flow resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRowNumber = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a non-null field means registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onCreate; playTrack, onClick and the receivers call getAdapter on it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one already on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Looked up lazily on a Stopped broadcast and dropped in onStop; progressUpdater and the
     * POSITION_CHANGED handler move it only when it is non-null and otherwise update just the time
     * text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track list has to be built by the playlist manager rather than straight from
     * resources; it decides whether onStop saves the list and whether onRestart refreshes it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests: autoPlayTrack is the row index from the launch intent (-1 for
     * none), autoPlayPending asks for row 0. Whichever of refreshPlaylistAdapter and
     * onServiceConnected first has both a list and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The list shown in the rows; it is replaced when the manager loads or expands a list and
     * swapped for the service's own instance when both describe the same list, so index and state
     * changes are seen by both sides.
     */
    private Playlist playlist;

    // AudioService
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBindRequested is set when bindService is called and cleared only in onStop, so a
     * pending bind isn't repeated. onStop also unbinds a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy, so between
     * onStop and the next connection it can still hold the previous binding's reference; callers
     * check it for null.
     */
    private AudioService audioService;
    // End AudioService

    // AudioCacheService
    private boolean cacheServiceBound;
    /**
     * cacheServiceBound takes the return value of bindService in onStart and is set again on
     * connection. The service reference is read by cachedFileExists, the download menu actions and
     * CacheSyncTask; when it is null the download and delete actions fall back to startService
     * intents.
     */
    private AudioCacheService audioCacheService;
    // End AudioCacheService

    private boolean ringtoneEnabled = false;
    /**
     * Feature switches: each gates both the context menu entry built in onCreateItemContextMenu
     * and the matching action in onContextItemSelected. showShareAction decides whether the
     * toolbar share item is kept.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Async tasks
    private AudioCacheBinding metadataTask;
    /**
     * At most one cache sync runs: startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it. metadataTask is cleared when the cache service
     * disconnects.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the next blink tick applies before it flips this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; task callbacks
     * use it to close and show dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Content of the track info dialog: showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is in progress: it is set before the progress dialog is shown, saved
     * as a parcelable so a recreated activity can restart the lookup, and cleared as soon as a
     * result or error arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed with an error; isNewHtml compares
     * against it so that stream is not fetched again. Volatile because task callbacks write it; it
     * is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Overwritten by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    // SavedState
    boolean showingTrackInfo;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean pausedForRetain;
    // End SavedState

    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; it is compared with the no_track string to decide whether to blank the title while
     * stopped.
     */
    private String statusText;

    /**
     * refreshMenuItem exists only when needsRefresh kept the refresh item in the menu.
     * refreshSpinning records a spin request made before the menu existed so onCreateOptionsMenu
     * can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;

    /**
     * Connection to AudioService: on connect it shows the current state, restarts blinking for a
     * paused track of this list, reconciles the activity's list with the service's, and consumes
     * any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, whose serviceRef yields the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the list reconciliation below, so it reflects whatever list the service
            // held at connection time.
            updateNowPlayingUi();

            // A paused track of this list starts the blinking of the current time.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }

            // If this isn't the list we are playing, set it in the service
            if ((playlist != null) && (audioService != null)) {
                // When the service already holds a non-empty list that isSameAs this one, the
                // service's instance is adopted and pushed into the adapter, so the current index
                // and playback state it carries are shown. An empty or missing service list
                // receives this activity's list instead. A different non-empty list is left in the
                // service untouched.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // If we are supposed to start playing, this is the place to kick it off
                // As in refreshPlaylistAdapter, auto-play starts only when the service is stopped,
                // or paused on a different list.
                final boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track takes precedence over the generic pending flag: after handling
                // it both flags are cleared and the method returns. Example: a launch intent with
                // AutoPlayTrack 4 plays row 4 if the service is stopped, and row 0 is not started
                // on top of it.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; the order of the three calls on connect matters because the
     * sync started last must see the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The service is first pointed at the shared cache file, then this screen's own cache
            // file is merged into it, and only then does startCacheSync compare the rows with the
            // result.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99442_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A disconnected cache service also ends the reference to any metadata binding task.
            metadataTask = null;
        }
    };

    // Toggles the current time text on and off
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time text according to blinkVisible and then flips it.
            // Starting from false, the first tick hides the text, the second shows it, and so on;
            // onStop and the non-paused states stop the timer and force the text visible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time once a second while the service plays: it reposts itself only
     * when isPlaying is true, so a pause or stop ends the chain without an explicit cancel. A
     * position of -1 means no position and is shown as 0:00. It posts on the seek bar when one
     * exists, otherwise on the time view found by setCurrentTimeText.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text shared for a row. Parts in parentheses appear only when present, joined by
     * commas: title "Song", no album, artist "Band", year "1975" gives "Song (Band, 1975)", and a
     * shareable item then gets a space and its uri appended. An item without a title contributes
     * its uri alone, whether shareable or not.
     */
    private String formatListeningTo(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    listeningTo = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }

        // Empty when the item has neither title nor uri, so callers use their fallback text.
        return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Sets a sound once storage permission is held. Missing permission leads either to an
     * explanation dialog whose OK asks for it, or straight to the system request; the answer
     * arrives in onRequestPermissionsResult under requestCode, which then uses pendingRowNumber.
     * With permission already granted the sound is set at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int rowNumber) {
        // Saved in case the user has to answer a dialog or grant the permission first
        pendingRequestCode = requestCode;
        pendingRowNumber = rowNumber;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99442.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRowNumber = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRowNumber = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // If permission was previously granted, just do the work and clear the pending values
            switch(requestCode) {
                // Codes 1 to 3 are the context menu group ids; any other code sets nothing but
                // still clears the pending values below.
                case 1:
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRowNumber = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list, passing ageCriteria in
     * milliseconds as its maximum-age extra. Callers pass 86400000 (24 hours), or 0 from onCreate
     * while track info is showing or pending. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the list.
     */
    private void loadPlaylistIfStale(long ageCriteria) {
        final Intent actionIntent = new Intent("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.LOAD", null, this, Radio99442_PlaylistManager.class);
        actionIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PlaylistFilename);
        actionIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", ageCriteria);
        startService(actionIntent);
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The task reads activity and playlist off the main thread, so both are assigned before
        // execute; it keeps the list that is current at this moment even if the field is later
        // replaced.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.execute();
    }

    /**
     * Used for live streams, which have no file tags: artist, album and year are empty so their
     * rows are hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        showTrackInfo(item, result, "", "", "");
    }

    // A failed lookup closes the progress dialog and shows the error dialog.
    private void showTrackInfoError() {
        // The task state is cleared right away, before the dialogs are switched on the handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showDialog(4);
                }
            });
        }
    }

    /**
     * Publishes a finished lookup: the fields are filled and the dialogs switched inside a
     * runnable posted to the handler, so the dialog calls happen on the main thread even when a
     * task callback calls this method.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final String artist, final String album, final String year) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty check compares by reference with TrackInfo2.empty(). A null or
                    // empty result shows only the item title, with no server block. With a
                    // description, the title becomes the item title, a blank line, then the
                    // description.
                    if ((result != null) && (result != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                item.title + newline + newline + result.getSongTitle() : item.title;
                        // Five lines joined by the line separator: online or offline chosen by a
                        // nonzero result.status, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted by its string
                        // resource.
                        trackInfoShoutcast = (getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are a file's tags; blank ones hide their rows. The
                    // description comes from the item, not from the fetched result.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A new result starts at the top; only a restored dialog uses a saved scroll
                    // position.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // showingTrackInfo is true; the OK button and cancel clear it, and onCreate
                    // reads the saved value to pick the load age.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode in three places: the activity's list, the service's list (which may
     * be the same object) and the PLAYLIST_MODE preference that getPlaylistMode reads first. The
     * toolbar menu passes a null message, so only the shuffle button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Set the playlist mode
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        // If we are playing this playlist, change the mode in the audio service as well
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        // Set the preference mode
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getPlaylistMode sees the new mode at once.
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same three-way update as setShuffleMode, for repeat mode: the service gets it through
     * setRepeatMode, the list and the REPEAT_MODE preference are set directly, and a list later
     * loaded or expanded takes its repeat mode from that preference.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Set the audio service mode
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // Set the playlist mode
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Set the preference mode
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, so callers switch on which; dismissing with back or a
     * touch outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Example: isPlaying true while the service plays a different list still shows the play
     * button, because the pause button is reserved for this list. The buttons are looked up lazily
     * and skipped if absent.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Show the pause button while playing this playlist, the play button otherwise
        boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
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
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: after a failed lookup set lastBadHtml to uri U, isNewHtml(U) is false, so
     * onPrepareDialog shows the item without fetching again; any other non-null uri gives true,
     * and a null uri gives false.
     */
    private boolean isNewHtml(final String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Used where writing system settings needs the user's grant: OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the ringtone flow with the
     * saved pending values if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int rowNumber) {
        pendingRequestCode = requestCode;
        pendingRowNumber = rowNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Ask the system dialog for the permission
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final Uri uri = Uri.parse("package:com.ixlevan.usaclassicrock");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRowNumber = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRowNumber = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncWithService(Playlist newList) {
        // The service is left alone when it isn't bound or newList is null.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // When the service list no longer matches the activity's current list but isSameAs
                // newList, the current track is carried over: the service's index is kept if it
                // still points at the service's current item, otherwise that item is looked up in
                // newList first as an item and then by uri. Example: index -1 with a playing item
                // whose uri is at row 2 of newList gives row 2.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        // A service list unrelated to newList keeps playing unchanged and is not
                        // replaced.
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newList.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own current index unchanged.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // The list handed over carries the service's current playback state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Colours the controls bar for its background: -1 means derive the primary text colour from
     * the toolbar theme attribute, any other value is used as is; with -1 and no attribute, the
     * primary colour keeps its previous value. The secondary colour is derived from the theme and
     * the primary colour and stored, while the play, pause and stop icons and the title and time
     * texts get the primary colour.
     */
    private void applyThemeColors(final int themeColor) {
        // First, determine the primary text color for the current background color
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                primaryTextColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            primaryTextColor = themeColor;
        }
        secondaryTextColor = primaryTextColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            final Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            secondaryTextColor = ThemeUtils.getSecondaryColor(theme, primaryTextColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) { view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN); }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) { view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN); }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) { text.setTextColor(primaryTextColor); }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) { text.setTextColor(primaryTextColor); }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) { view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Checks in order, each failure with its own toast: external storage mounted, a playlist, a
     * valid row, not a live stream, and telephony for the ringtone type. The work itself is handed
     * to SetRingtoneService with the item, the list's folder and the type; its result comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int selectedIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem;
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedItem = playlist.getItem(selectedIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is cached on first lookup; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String newTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newTime);
        }
    }

    /**
     * Sets the row as current before the list is handed to the service, so the list and the
     * TRACK_INDEX extra agree. Nothing is started when the adapter has no item at that row or no
     * service reference exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // updateNowPlayingUi sets the title only while this reference is null, so clearing it
            // makes the next update show the new track's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title can be saved and restored.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. Callers pass types mapped from the 1-to-3 request codes.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        String eventName = "Radio".toLowerCase();

        return eventName + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A template
     * playlist with key, source, saved shuffle mode, repeat OFF and this class name as id is
     * registered with the manager first, since the intent carries only resource ids and the file
     * name. The finished list comes back as a PLAYLIST_EXPANDED broadcast, where the saved repeat
     * mode replaces OFF.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99442_PlaylistManager.class);

        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.key = "Radio99442/" + PlaylistKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio99442_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99442_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99442_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99442_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99442_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PlaylistFilename);

        // Cause the playlist manager to save the new list when it finishes building it
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Spins the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, passing this activity as context, click listener and
     * context menu listener; later calls only swap the list. The saved scroll position is restored
     * after either.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_radio99442));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a list and a service. It starts when the service is stopped, or
        // when it is paused on a different list; a pause on this same list is left alone. The
        // flags are cleared either way, so it is tried only once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(KeyPrefix, 0);
    }

    /**
     * Prefers the saved PLAYLIST_MODE; valueOf throws IllegalArgumentException for a name that is
     * not a ShuffleMode. Without a saved mode it falls back to the list's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

    /**
     * Scrolls to the row saved by savePlaylistState, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when none is, together with the list's
     * playback state and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list isSameAs this one; most UI updates and all
     * service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M no grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available the spinner shows at once; otherwise the request is remembered
     * in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu creation doesn't restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only while the service plays this list. An active service shows its position (0:00 for
     * -1) and, when playing, restarts the once-a-second progress updates; an inactive one shows
     * 0:00. The buttons follow isPlaying in both cases.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

                // Resume the progress updates that were missed while away
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.action.SAVE", null, this, Radio99442_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Radio99442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; otherwise the row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) { return; }

        playTrack(position);

        final String name = getAnalyticsEventName();
        final String activity = this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action code and its item id the row position;
     * onContextItemSelected reads both back. Track info is offered only when the row has an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. With the
     * grant, the ringtone flow resumes only if both pending values are still set; without it they
     * are cleared. super is called for every code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Returning from the system settings screen that grants permission to write settings
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRowNumber != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRowNumber);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRowNumber = -1;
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
     * Handles the transport and mode buttons. Play, pause and stop go through service intents;
     * when the service is not playing this list, prev and next only move this list's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        // Determine which action button was pressed and take the appropriate action
        Intent intent;
        switch(view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the list's current row, or row 0 without a list.
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    final String name = getAnalyticsEventName();
                    final String activity = this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Refresh the player list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Refresh the player list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which reads the
                // saved preference first.
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the cycle
                // starts from OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id carries the row position from the context menu; -1 means not a row entry, so
     * super handles it. Every group handled here returns true even when its guards skip the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Determine which action button was pressed and take the appropriate action
        Intent intent;
        switch(item.getGroupId()) {
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog for
            // that dialog starts the lookup.
            case 6:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 first need the system write-settings grant, then storage permission,
            // before setRingtoneOrSound runs.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // The share text falls back to the app label when formatListeningTo returns an
                // empty string.
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String shareText = formatListeningTo(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AccentColors.getLabel(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;
            // Download-and-play for a downloadable, non-stream row: a PendingIntent that starts
            // playback of this row in AudioService is handed to the cache service, to be fired
            // when the download lets it play. Each PendingIntent takes its request code from
            // IdGenerator.next.
            case 11:
                // Download the item and play it once enough of it is cached
                if (playlist != null) {
                    AudioItem partialItem = playlist.getItem(position);
                    if ((partialItem != null) && partialItem.isDownloadable() && !(partialItem.type.isLiveStream())) {
                        int requestCode = IdGenerator.next();
                        final Playlist theList = playlist;
                        final String title = partialItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (theList != null) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", theList.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99442_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }
                        // The playlist load intent travels as a second PendingIntent, next to the
                        // playlist id and the manager's action prefix.
                        final Intent loadIntent = Radio99442_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(partialItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", partialItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            final String name = getAnalyticsEventName();
                            final String activity = this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing; the intent fallback sets AUTOPLAY false.
            case 12:
                // The user has chosen to download/cache the file
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !(downloadItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; there is no intent fallback.
            case 13:
                // The user has chosen to cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                final String name = getAnalyticsEventName();
                final String activity = this.getActivityTitleForAnalytics();
                break;
            // Pause here and stop in the next group act only on the row that is current in the
            // list the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stops playback first if the row is the one playing, then sets the item's cached size
            // to 0; rows are redrawn only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, through the bound service or a DELETE intent.
            case 19:
                // The user has chosen to remove the file from the cache
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownloadedFile(deleteItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", deleteItem.uri);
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

    /**
     * Sets up views, then restores saved state, then decides where the list comes from. When the
     * manager is not busy, an expandable list is requested from the saved file and arrives later
     * by broadcast, while a fixed list is built from the resource arrays and shown at once. When
     * the manager is busy loading, the activity waits for its broadcast and shows the spinner if
     * it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99442_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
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
        // Tells the RecyclerView its own size does not change with the adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AccentColors.getDefault(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A pending lookup item also counts as track info pending, so the load below does not
            // use the one-day age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Row 0 auto-plays only on a fresh launch that did not come from the notification: a
        // rotation (saved state present) or a notification tap leaves playback as it is. A valid
        // AutoPlayTrack extra is still honoured either way.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        if (!Radio99442_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99442_track_types,
                    R.array.Radio99442_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is one day; 0 is passed while track info is showing or pending.
                loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio99442/" + PlaylistKey;
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio99442_track_files,
                        R.array.Radio99442_track_titles,
                        R.array.Radio99442_track_descriptions,
                        R.array.Radio99442_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch during loading, the expandable flag and refresh action are
                // worked out here; after recreation the saved values are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99442_track_types,
                        R.array.Radio99442_track_files);
            }
            if (Radio99442_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; the framework keeps it until removeDialog, and
     * onPrepareDialog fills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog with back also cancels the running lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // This prevents a ghost task from running on the other side of an activity restart
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Keeps the share item in the action bar with its icon, or removes it. The refresh item stays
     * only when needsRefresh, and a spin requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh action progress indicator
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true; the shuffle items, the repeat items without a list and unknown
     * ids return false, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode playlistMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuilt list replaces the adapter
                // contents, so refreshPlaylistAdapter can restore it.
                savePlaylistState();
                expandPlaylist();
                final String name = getAnalyticsEventName();
                final String activity = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                // Prefers the service's now-playing text plus the playing item's uri. Without a
                // track it uses the current row of this list, and with neither it shares the
                // app name.
                String listeningText = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackNameText = audioService.getNowPlayingText();
                    // Don't share the placeholder text shown when there is no track
                    if ((trackNameText != null) && (trackNameText.length() > 0) && !trackNameText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackNameText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningText = formatListeningTo(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AccentColors.getLabel(this, appNameResId));
                }
                {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    startActivity(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        pausedForRetain = false;
    }

    /**
     * For the info dialog, copies the saved fields into the views and hides each section that has
     * no text. For the progress dialog, starts the lookup that fits the pending item: stream
     * metadata for a live stream not recently failed, or file tags from an asset or from a remote
     * uri; without an item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning after scheduling the
                        // scroll restore skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A stream that failed before goes straight to the item-only dialog without a new
                // request.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                showTrackInfo(item, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html) {
                                // A stream that gave no answer (its own uri back) may be tried
                                // again and shows the item alone; any other failure is kept in
                                // lastBadHtml, so the next request shows the item alone.
                                if (item.uri.equals(html)) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, TrackInfo2.empty());
                                } else {
                                    lastBadHtml = item.uri;
                                    showTrackInfoError();
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and remote lookups: success shows the file's artist, album
                // and year with an empty stream block, failure shows the error dialog.
                TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                    @Override
                    public void onComplete(String artist, String album, String year, String html) {
                        showTrackInfo(item, TrackInfo2.empty(), artist, album, year);
                    }

                    @Override
                    public void onError(String html) {
                        showTrackInfoError();
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" from the
                        // assets; a null or empty folder opens "a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read from their uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is just
            // removed.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Codes 1, 2 and 3 come from setRingtoneWithPermission; pendingRowNumber still
            // holds the row here.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRowNumber, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending values.  They were intended for this request.
        pendingRequestCode = -1;
        pendingRowNumber = -1;
    }

    /**
     * Only for an expandable list: a manager status of EXPANDED starts a new expansion, SAVED
     * requests a load with the one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio99442_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L /* 24 hours */);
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
     * Marks that the activity is handing over an instance across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending lookup item, the failed stream uri, dialog
     * state and content, spinner and refresh flags, and the title. The dialog's scroll position is
     * captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the binding itself creates the audio service;
     * serviceBindRequested keeps a pending bind from being repeated. Receivers are registered only
     * when their fields are null. The closing updateNowPlayingUi can act only on a service
     * reference kept from an earlier binding, since the new connection arrives later.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent audioIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Stores bindService's return value, so a failed bind is tried again on the next
            // onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure we are registered to listen to broadcasts from the audio service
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, stops the cache sync and the
     * blink timer, unbinds, unregisters every receiver and releases view references. The spinner
     * is stopped last, which also clears any remembered spin request.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio99442_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkScheduler != null) {
            blinkScheduler.stop();
            // The time text is forced visible so it isn't left hidden mid-blink.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Unbind from the services and unregister from all broadcasts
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

        // Release GUI references
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A muted colour of -1 leaves the controls background as it is; the theme colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int mutedColor, final int themeColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
         * list, apply the saved repeat and shuffle modes, reconcile it with the service and
         * redraw; NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean playlistIsSame = true;
            if ("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: false without a service or when the
                // service holds a different non-null list, true when it holds this list or none.
                // So when it is true the service reference is non-null for the setPlaylist call
                // below.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsSame = false;
                }
                // A loaded list gets the repeat mode saved by setRepeatMode and the shuffle mode
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio99442_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is saved back; the expanded branch has no save because
                    // expandPlaylist already set SAVE_AFTER_EXPANDING on its request.
                    savePlaylist();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the now playing text, progress bar position, and pause/play buttons
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsSame = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedList = Radio99442_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshSpinner();
                return;
            }
            if (!"com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaclassicrock.Radio99442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors AudioService broadcasts into the controls, ignoring them while the service plays
         * some other list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // We only process broadcasts for the playlist we are playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                // Preparing resets the time and seek bar and shows pause; Stopped resets them,
                // shows play and blanks the title unless it already reads no_track; Playing
                // refreshes from the service. After any state the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkScheduler != null) && (timeCurrentView != null)) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkScheduler != null) && (timeCurrentView != null)) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinkScheduler != null) && (timeCurrentView != null)) {
                            blinkScheduler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Blinking runs only while paused; the other states show the time steadily.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // Use the position to update the seek bar, if it exists, and the current time text
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with "Song A" showing, a new non-empty text blanks the
                // title; if the title already reads no_track, the new text is shown instead.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Do not show titles while stopped
                    newTitle = "";
                }

                setTrackTitle(newTitle);
                return;
            }
            // Only ERROR takes this branch; its message, when present, replaces the title.
            if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by startCacheSync before execute.
         */
        Radio99442 activity;
        Playlist playlist;

        /**
         * Runs off the main thread and reads the activity's fields directly, apart from the list
         * taken when the task was created, so activity and playlist must be assigned before
         * execute. It returns true when any cache entry changed, which is what
         * onPostExecute needs to redraw the rows.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean modified = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both flags are sampled once, so every row in the pass is judged against the same
                // storage and network state.
                final boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                final boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The list comparison and current item are fetched once per pass; for a
                    // different list the rows are compared with AudioItem.empty() instead.
                    final boolean playlistIsSame = playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry stays persistent only while kept cached with its
                                // file present on disk. A downloaded, non-persistent entry is
                                // promoted under the same condition, or reset to NONE when the
                                // condition fails.
                                if (cacheItem.persistent) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: with keepCached on and the file found, a DOWNLOADED
                                    // entry becomes persistent; with a missing file it is reset to
                                    // NONE, and either way the pass reports a change.
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with auto-download on, and never for
                                // streams or items that can't be cached.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsSame || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // If this item is playing or streaming, make sure it shows as such
                            if (playlistIsSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    // A current item that is neither playing nor paused keeps its
                                    // state.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the persistence rules run; play states are left as
                    // they are.
                    final int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean modified = (Boolean) result;
            if (!this.isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
