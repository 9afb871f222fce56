/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and a bound AudioCacheService. The playlist is either built
 * directly from resource arrays, or requested from Radio99424_PlaylistManager as a saved JSON
 * file, which falls back to expanding the resource arrays when nothing was loaded. Local
 * broadcasts bring that result back to PlaylistManagerReceiver, which installs the playlist,
 * reconciles it with the one the service holds and redraws the list. Commands go to the service as
 * intents, and its state broadcasts update the buttons, the time text and its blinking, and start
 * a background cache sync. onStart binds both services and registers the receivers, and onStop
 * releases them and saves the playlist. Context menu entries, told apart by group id, open track
 * info, share a track or set it as a ringtone after a permission flow.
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
import android.content.res.Resources;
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
 * Acts as click listener for the control buttons and as item click and context menu callback for
 * PlaylistAdapter; each of those callbacks works on positions in the current playlist field.
 */
public class Radio99424 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no accent chosen yet; onCreate replaces it with AccentColors.getDefault, and its
     * label becomes the fallback share text when a track yields no text of its own.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Ringtone kind waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 nothing
     * pending. The same number is the request code for the storage permission, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that goes with pendingPermissionType; both are reset to -1 together
     * whenever the flow finishes, is denied or is cancelled.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Position to start from the launch intent extra "AutoPlayTrack", -1 when none; it is read
     * only on a fresh creation and set back to -1 once an auto-play attempt has been made.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh creation not opened from a notification; it asks for track 0 to start
     * once both a playlist and a bound service exist.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built here; it decides whether onStop saves the file and onRestart reloads, and survives
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Last text put in the track title view; kept for the saved state and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Track info dialog content; onPrepareDialog reads these fields, and they are saved and
     * restored so dialog 2 can be redrawn after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its scroll view when state is saved and
     * applied again after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog 3 is up, and saved as a
     * Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task in flight for pendingTrackItem; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch failed, so isNewMetadata can skip
     * a second fetch of that stream; volatile keeps a write from the fetch callback visible to
     * other threads.
     */
    volatile String lastMetadataHtml;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Text colour for the control bar; applyToolbarTheme recomputes it from the theme or the
     * toolbar swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback; serviceBinding covers the time between
     * bindService and that callback, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * needRefresh keeps the refresh item in the options menu; refreshSpinning records a spinner
     * request made before that menu item existed.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    /**
     * These flags gate the context menu entries and the handlers behind them; nothing in this
     * class reassigns them, so with these values only the share entry among them is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flips on every blink tick; the time text is visible on one tick and invisible on the next.
     */
    private boolean blinkState = false;
    /**
     * Created during construction, so it posts to the looper of the activity's thread; dialog
     * changes from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioCacheBinding playerControl;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background reconciliation of cache states with the playlist; startCacheSync replaces it and
     * onStop cancels it.
     */
    private Radio99424.PlaylistCacheSyncTask playlistCacheTask;
    /**
     * Refresh menu item, or null before the menu is built or when refresh was removed; the spinner
     * methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * While playback of this playlist is paused, each tick toggles the current time text, so it
     * flashes; every stop path also makes the text visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's, then carries
     * out any auto-play requested at launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder hands over the service through serviceRef; the result is null-checked
            // below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A paused service on this playlist resumes the time blinking that onStop ended.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes this screen's playlist
                // without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs here because it needs a bound service. An explicit track from the
                // launch intent wins over plain auto-play on start. Both flags are cleared
                // afterwards, so a later rebind in onStart does not start playback again. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Points the cache service at the shared cache file, merges this screen's own cache file into
     * it, then reconciles cache states with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99424_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            playerControl = null;
        }
    };
    /**
     * Refreshes seek bar and time text from the service position, then posts itself again after
     * 1000 ms, but only while the service is playing, so the loop ends by itself on pause or stop.
     * A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();

                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        String timeText = TimeFormatter.format(msec);

                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();

                    if (msec != -1) {
                        String timeText = TimeFormatter.format(msec);

                        setCurrentTimeText(timeText);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the request as pending, then sets the sound at once when storage write permission is
     * granted and clears the pending pair; types other than 1, 2 or 3 do nothing there. Without
     * permission it either explains first in a dialog or asks directly, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            // The rationale dialog requests the permission only on OK; Cancel, any other button or
            // dismissing the dialog drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio99424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // The ringtone type doubles as the request code, so its answer arrives in
                // onRequestPermissionsResult under 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMS along as
     * its maximum age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.LOAD", null, this, Radio99424_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99424_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        showTrackInfo(item, metadata, null);
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata, final TrackInfo tags) {
        // Clearing the task and pending item first means a state save after this point neither
        // resumes the fetch nor brings back the progress dialog. The dialog work is posted so it
        // runs on the activity's thread even when called from a fetch callback.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before info dialog 2 is shown, so both are
                    // never up together.
                    removeDialog(3);

                    String s = "";

                    // Metadata counts only when it is non-null and not the object
                    // TrackInfo2.empty() returns; otherwise the dialog shows just the item title
                    // and no status block.
                    if ((metadata != null) && (metadata != TrackInfo2.empty())) {
                        final String lineSep = System.getProperty("line.separator");

                        // A song title is placed under the station title after a blank line,
                        // giving for example "Station", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = "";
                        // Status block of five lines: online or offline from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // format string.
                        status += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        status += lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        status += lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        status += lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);

                        s += status;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = s;
                    // Without tags, artist, album and year become empty strings, which
                    // onPrepareDialog hides along with their headings.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and runs onPrepareDialog on every
                    // show, which copies these fields into the view.
                    showDialog(2);

                    isNewMetadata(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = b.create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's playlist is this screen's; otherwise
        // Play is shown, so a service playing elsewhere leaves Play visible here. Missing button
        // views are looked up lazily and skipped if absent.
        boolean showPause = (playing && isPlayingThisPlaylist());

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        // The new task receives the activity before execute, because doInBackground reads the
        // playlist and both services only through that reference.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheSyncTask();
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    private boolean isNewMetadata(String url) {
        // True only for a non-null URI that differs from the last failed one; a null URI gives
        // false, which makes onPrepareDialog show empty info without fetching.
        if ((url != null) && (!url.equals(lastMetadataHtml))) {
            return true;
        }

        return false;
    }

    /**
     * Records the pending request and explains the need first; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int settingType, int position) {
        pendingPermissionType = settingType;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. A service holding no playlist
        // just receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // When the service's playlist no longer matches ours but is the same playlist, its
                // current track is carried over; a service on an unrelated playlist returns early
                // and keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept while it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an object and then
                    // by URI. Example: index 4 now holds another track, the playing track is at 7
                    // in the new list, so 7 becomes current.
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state before it is installed,
                // so list rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Writes the mode to this screen's playlist and to the service's (which may be the same
     * object), then persists it under "PLAYLIST_MODE", where getShuffleMode reads it first from
     * then on. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and this playlist through its field; the name
     * is stored under "REPEAT_MODE", which the playlist receiver reads back with OFF as default.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True when a service is bound, a playlist exists, and the service's playlist is the same one;
     * false before binding.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need a bound service and do nothing without one. Play first hands this
     * playlist to the service and starts at its current index, or 0 with no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // just move this playlist's current index and redraw the list so the highlighted row
            // follows.
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode first.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first press turns on ONE_TRACK.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Without a bound cache service, the delete request goes as an intent that
                        // starts the service.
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

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // Group 18: the playing track of this playlist is stopped first without
                    // auto-start; in either case its cached size is set to 0 and the list redrawn,
                    // but nothing changes when neither a playing track nor a cache service is
                    // there.
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean reset = false;

                    if (isNowPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 17:
                // Stop and pause only act when the chosen row is the service's current track in
                // this playlist.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                }

                break;

            case 16:
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                }

                break;

            // Both groups 14 and 15 play the chosen track.
            case 15:
            case 14:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Downloads are offered only for downloadable items that are not live streams;
                    // a missing cache service is started by intent with auto-play off.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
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

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent here gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        String trackTitle = audioItem.title;
                        // Play command for the audio service with the track index, player type 3,
                        // playlist id, manager action prefix and title; it also carries a
                        // PendingIntent to reload the playlist file, so the download can start
                        // playback through this intent alone.
                        Intent notifyIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);

                        notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                        notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
                        }

                        notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99424_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio99424_PlaylistManager.createLoadIntent(this, "Radio99424_playlist.json");

                        notifyIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent notifyPIntent = PendingIntent.getService(this, requestCode, notifyIntent, 0);

                        if (notifyPIntent != null) {
                            if (audioCacheService != null) {
                                // The cache service receives the play PendingIntent to fire once
                                // the download is done; without a bound service the same request
                                // travels as an intent extra.
                                audioCacheService.downloadFile(audioItem.uri, false, true, notifyPIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", notifyPIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // The progress dialog's onPrepareDialog picks up pendingTrackItem and
                        // starts the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String trackText = buildNowPlayingText(audioItem);

                            // An item that yields no text shares the listening_to string with the
                            // accent label instead.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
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

            case 3:
                // When system settings can be written, the storage permission step comes next;
                // otherwise write-settings access is asked first, and onActivityResult for code 50
                // continues with the same type and position.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;

            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reads the parent class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();

        int arrayId = R.array.activity_000_classes;

        return res.getStringArray(arrayId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen: with access now granted, a recorded
        // request continues to the storage permission step; without it, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99424_activity_title);

        // The controls stub is replaced by the radio controls layout; if nothing is inflated the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated layout keep the id of its own root view.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop buttons send their clicks to onClick.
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

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean previouslyShowingTrackInfo = false;

        // Recreation restores the track info dialog contents and the refresh menu flags.
        if (savedInstanceState != null) {
            previouslyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = previouslyShowingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch still pending at save time counts as showing track info, which changes the
            // maximum age used for loading below.
            if (pendingTrackItem != null) {
                previouslyShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is put back on the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        // Launch extras are read only on a fresh creation, so a recreated activity never
        // auto-plays again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is idle: an expandable playlist is loaded from its saved file,
        // accepting up to 86400000 ms (24 hours) of age, or 0 when track info was showing;
        // otherwise the playlist is built from resources right here and shown.
        if (!Radio99424_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99424_track_types, R.array.Radio99424_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMS = (!showingTrackInfo && !previouslyShowingTrackInfo) ? 86400000L : 0L;

                startPlaylistLoad(maxAgeMS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key and id as in expandPlaylist, so a playlist built here and one from the
                // manager compare as the same.
                expander.key = "Radio99424/radio_playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio99424_track_files, R.array.Radio99424_track_titles, R.array.Radio99424_track_descriptions, R.array.Radio99424_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, the result arrives later through the receiver; a
            // fresh creation just recomputes whether a refresh item is needed, and a running
            // expansion starts the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99424_track_types, R.array.Radio99424_track_files);
            }
            if (Radio99424_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control bar text colour from the theme until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = b.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog ends the fetch and removes the dialog so
                        // it is created afresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;

        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            case R.id.share:
                String trackText = "";

                // With an active service, the share text is the now-playing text inside
                // listening_to, unless it equals the no_track string, plus the current item's URI
                // when shareable, separated by a space.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else {
                    // Without an active service, the share text comes from this playlist's current
                    // item.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                handled = true;
                break;

            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                }

                handled = true;

                break;

            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist loaded; otherwise the base class gets
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        if ((!handled) && (super.onOptionsItemSelected(item))) {
            return true;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 each section is shown with its heading and divider only when its text is
        // non-empty, and hidden as a whole otherwise.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (nameView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    nameView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch kind depends on the item: live streams query stream metadata,
            // assets are read from the APK, and anything else is fetched by URI.
            final AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null) {
                TrackInfoTaskCallback trackInfoGetter;

                String url;

                if (pendingItem.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the fetch and shows its info without
                    // metadata straight away.
                    if (isNewMetadata(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;

                        trackInfoGetter = new TrackInfoTaskCallback()
                        {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                showTrackInfo(pendingItem, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html) {
                                // Remembering the URI makes isNewMetadata false for this stream,
                                // so later requests do not fetch it again.
                                lastMetadataHtml = pendingItem.uri;
                                // No track info: the item is shown alone.
                                showTrackInfo(pendingItem, TrackInfo2.empty());
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoGetter);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = pendingItem;

                    trackInfoGetter = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // Null tags (no track info) show the item alone.
                            showTrackInfo(pendingItem, null, tags);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is set: folder
                    // "music" and URI "a.mp3" open "music/a.mp3".
                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoGetter);
                        trackInfoTask = assetTask;
                        try {
                            url = pendingItem.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;

                            if ((folderPath != null) && (!"".equals(folderPath))) {
                                url = folderPath + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);

                            assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoGetter);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio99424_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards the time between bindService and the connection callback, so
        // repeated onStart calls do not bind twice.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3.
            Intent audioIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);

            audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so it is true from the request onward and a
            // second onStart does not bind again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneReceiverFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerReceiverFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerReceiverFilter.addAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerReceiverFilter.addAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerReceiverFilter.addAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerReceiverFilter.addAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.ERROR");
            managerReceiverFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerReceiverFilter);
            }
        }

        // Refreshes the title, time and buttons right away in case the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio99424_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // The blink is stopped and the time text left visible, so it is not hidden when the screen
        // returns.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unbinding also covers a bind still in progress, and both flags are reset so onStart
        // binds again.
        if ((serviceBound) || (serviceBinding)) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes updateNowPlaying set the title again on the next
        // start; the seek bar is looked up again as well.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu
                        .setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts: "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". Remote items get their URL appended after a space, and items
     * without a title use the URL alone. The result is wrapped in the listening_to string, or is
     * empty when the item is null or has neither title nor URL.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if ((!haveArtist) && (!haveAlbum) && (!haveYear)) {
                    trackText = title;
                } else {
                    trackText = title + " (";

                    if (haveArtist) {
                        trackText += artist;

                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackText += album;

                        if (haveYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (audioItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    trackText = audioItem.uri;
                }
            }
        }

        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * The time view is looked up on first use and writes are skipped while it is missing.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The current index is set before the item lookup, so it moves even when no item or service is
     * there. The playlist is then handed to the service and the play action sent with this index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if ((audioItem == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
        startService(audioIntent);

        // Dropping the cached title view makes updateNowPlaying write the new track's title.
        trackTitleView = null;

        // Without a bound service this binds, and the connection callback then updates the view;
        // otherwise the view is updated at once.
        if (!serviceBound) {
            serviceBinding = true;

            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Besides the view, the text is kept in statusText for saved state and for comparisons with
     * the no_track string.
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
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;

        switch (ringtoneType) {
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

    /**
     * A base playlist with the same key and id as in onCreate goes to the manager through its
     * static current playlist before the EXPAND request, together with the resource array ids and
     * the file name to save to. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99424_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio99424/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio99424_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99424_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99424_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99424_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99424_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99424_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99424));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; until the service is bound both
        // flags stay set, and the connection callback handles them then. An explicit launch track
        // wins over auto-play on start.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play here happens only when the service is stopped, or paused on a different
                // playlist. A paused service on this same playlist keeps its position.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(0);
                }
            }
            else {
                // With nothing requested, autoPlayOnStart is left as it is.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed file name, so these settings are shared under that name rather than kept per
     * activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one, the mode comes from this playlist, then from the
     * service, and SEQUENTIAL is the last resort. A saved name that is no ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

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
     * Uses this activity's own preferences, unlike getAppPreferences; without a saved value the
     * list scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * The first completely visible row is saved, or 0 when none is fully visible (NO_POSITION);
     * the playlist's playback state name and current index are saved alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * From Android 6.0 (M) on, writing system settings is a special access the user must grant;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise phone type
     * NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telManager != null) {
            return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Checks run in order, each with its own message: external storage mounted, a playlist, a
     * valid position, not a live stream, and telephony for ringtones only. SetRingtoneService then
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * -1 takes the text colour from the toolbar theme attribute; any other value is used as given.
     * themeColor is derived from it as the theme's secondary colour when the theme resolves.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }

        } else {
            toolbarTextColor = bodyTextColor;
        }

        themeColor = toolbarTextColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps and the
        // colour is replaced.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView controlsTitle = (TextView) findViewById(R.id.track_title);

        if (controlsTitle != null) {
            controlsTitle.setTextColor(toolbarTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing unless the service plays this playlist. An active service sets the title only
     * when no title view is cached yet, shows the position or "0:00" for -1, and starts the 1000
     * ms progress loop while playing.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int msec = audioService.getPosition();

                if (msec != -1) {
                    String timeText = TimeFormatter.format(msec);

                    setCurrentTimeText(timeText);
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The play and pause buttons are updated whether the service is active or not.
            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist before the SAVE
     * request, since the intent only names the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.SAVE", null, this, Radio99424_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99424_playlist.json");
        Radio99424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Reconciles the cache service's item states with the playlist and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; all playlist and service access goes through it.
         */
        Radio99424 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            AudioItem serviceItem;
            boolean modified = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (sameAudioPlaylist) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, an empty item stands in as the
                        // playing one; isNowPlaying is only used together with sameAudioPlaylist
                        // below.
                        serviceItem = AudioItem.empty();
                    }

                    int count = playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            boolean isNowPlaying = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.persistent) {
                                    // A file counts as present only while cached files are kept
                                    // (storage mounted) and with a non-empty path that exists on
                                    // disk. When it is not present, a persistent item loses
                                    // persistence, and a DOWNLOADED item is reset to NONE.
                                    boolean fileExists = (keepCached) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPersistent(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (keepCached) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading only while auto-download is
                                // possible (a network is there), and only when cacheable and not
                                // a stream. PLAYING or STREAMING entries for any track other than
                                // the one playing from this playlist are set to STOPPED.
                                if ((!autoDownload) || (state != CacheItem.CacheState.QUEUED)) {
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!sameAudioPlaylist) || (!isNowPlaying))) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                } else if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            // The playing row of this playlist gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused; a stopped service leaves its
                            // state as it is.
                            if ((sameAudioPlaylist) && (isNowPlaying)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks for persistent and downloaded
                    // entries run; play states are left alone.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.persistent) {
                                    boolean fileExists = (keepCached) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPersistent(url, false);
                                        modified = true;

                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (keepCached) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.audioCacheService.setItemPersistent(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;

            if ((!isCancelled()) && (modified) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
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
     * Handles the playlist manager's outcome: a load or expansion installs the new playlist, a
     * failed load starts an expansion from resources, and an expansion error stops the spinner.
     * PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist also counts.
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // The saved repeat mode (OFF when none) and shuffle mode replace whatever the
                // loaded file carried.
                repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio99424_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back right away; after an expansion there is no
                    // save here, because expandPlaylist already asked for one.
                    savePlaylistFile();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a load, a paused service on this playlist resumes the time blinking.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio99424_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                    // An error broadcast without a status is ignored; otherwise the status name is
                    // mapped back to PlaylistStatus.
                    if (statusString == null) {
                        return;
                    }

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Broadcasts are ignored whenever the service is not playing this screen's playlist.
     * STATE_CHANGED sets buttons, blinking, seek bar and title per state, then redraws the list
     * and resyncs cache states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows Play and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Stopped blanks the title unless it already reads the no_track string.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's title and the pause button at once, with
                    // position reset to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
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
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when present, follows the position; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);

                    setCurrentTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

                    String timeText = TimeFormatter.format(seekPosition);

                    setCurrentTimeText(timeText);
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string; with the service stopped any other text is
                // blanked, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                // Service errors are shown in the title line in place of the track name.
                if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
