/*
 * Runs a radio screen: a track list in a RecyclerView, a play/pause/stop bar, shuffle and repeat
 * toggles, and per-track context actions. Playback happens in AudioService, which is bound in
 * onStart and unbound in onStop; its local broadcasts reach AudioServiceReceiver, which updates
 * the title, time, buttons and list. An expandable playlist is loaded, expanded and saved by
 * Radio99438_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and pass the result
 * to the service; other playlists are built directly from resource arrays. AudioCacheService holds
 * per-track download state, and CacheSyncTask matches it against files on disk and the playback
 * state. Track info lookups and ringtone actions run through managed dialogs, permission callbacks
 * and background tasks, and their pending state is kept in fields and in the saved instance state.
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

public class Radio99438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String TITLE = "Radio";
    /**
     * Name of the private preferences file returned by getPrefs(). It stores the shuffle and
     * repeat modes under PREF_PLAYLIST_MODE and PREF_REPEAT_MODE. The list scroll index goes
     * elsewhere, into the activity's own getPreferences() file.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.AudioActivity";
    /**
     * The bundle keys from here to TRACK_INFO_SCROLLY are written in onSaveInstanceState and read
     * back in onCreate. The two spellings must stay identical, or the track info dialog and its
     * pending lookup are lost on rotation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Key for the AudioItem whose lookup was still running. When onCreate finds it in the restored
     * bundle, it treats the track info as being restored.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Saved playlist file name. It is passed to the playlist manager for load, expand and save,
     * and it is used to build the load PendingIntent in the download-and-play action.
     */
    private static final String FILE_NAME = "Radio99438_playlist.json";
    /**
     * Once the cache service is bound, it switches to this file, and the per-screen
     * Radio99438_cache.dat is then merged into it.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Intent extra holding a track index to start when the screen opens. A missing extra reads as
     * -1, which means no explicit track.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This is the maximum age passed when the
     * saved playlist is loaded; an older file is reported as not loaded, and that triggers a fresh
     * expand.
     */
    private static final long CACHE_ONE_DAY = 86400000L;

    // dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids of managed dialogs used with showDialog and removeDialog. The lookup error paths call
     * showDialog(4), an id that onCreateDialog does not build here, so it falls through to the
     * base class.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    // permission request codes
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 also serve as the pending action type. They are passed as requestCode
     * to requestPermissions and switched on in both setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Separate code for the system write-settings screen. Only onActivityResult checks it, and it
     * must differ from 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 means unset; onCreate replaces it with AccentColors.getDefault. Both share actions use it
     * to pick a label for the fallback text when no track text exists.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * These two fields hold the ringtone action type and the track position that are waiting on a
     * permission answer. The value -1 in both means nothing is pending. Every outcome of the
     * dialogs, the settings screen and the permission callback sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF. applyThemeColor overwrites both colors once the toolbar
     * theme has been resolved.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. Every use checks it for null,
     * because clicks, menus and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection is made. serviceBindingStarted marks a
     * bindService call already issued, so onStart does not bind twice, and onStop still unbinds if
     * the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is true as soon as binding is accepted, before
     * onServiceConnected runs. onStop relies on it to decide whether to unbind.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each of these flags controls two things: whether the matching context-menu entry is added,
     * and whether the chosen action runs. With the values here, only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu reads this to keep the share item in the toolbar or remove it.
     */
    private boolean shareMenuVisible = true;
    /**
     * The blink runnable flips this on every tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread. The lookup callbacks use it to change dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int screenRotation = -1;
    private static boolean enabled = true;


    // For AndromoActivity

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99438_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker parentResolver = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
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
     * An empty body replaces the base class's behavior when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // AudioService
    private String statusText;
    /**
     * When the service connects, this takes the AudioService from the binder and refreshes the
     * controls. It then brings the two playlists together and carries out any auto-play request
     * left by onCreate.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // Mirrors the Paused branch of AudioServiceReceiver, so the time view blinks when
            // reconnecting to a paused service.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service has no playlist, it adopts ours. If it already holds the same list,
            // our field switches to the service's instance, so current index and state are shared,
            // and the adapter is repointed. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-off to the service sets playerType to 3. This is the same value
                    // sent as the PLAYER_TYPE extra when binding and in the download-and-play
                    // intent.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(sp)) {
                    playlist = sp;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }

                // Auto-play never interrupts listening. It runs only when the service is stopped,
                // or paused on a different playlist. Example: paused on this same playlist gives
                // false, so the user's paused track stays where it is.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AUTO_PLAY_TRACK index takes priority over the generic pending flag.
                // Both are cleared whether or not playback started, so a later reconnect does not
                // replay. Example: autoPlayTrack 2 with a stopped service plays index 2 and then
                // resets to -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // serviceBindingStarted stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    // AudioCacheService
    private AudioCacheBinding audioCacheBinding;
    /**
     * Switches the cache service to this screen's cache file and merges the per-screen file into
     * it. It then starts a sync, so the sync reads the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile(CACHE_FILE_NAME);
            audioCacheService.loadAndMerge("Radio99438_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The field is cleared here as well as in onStop. bindService is not called again
            // until the next onStart.
            cacheBound = false;
            audioCacheBinding = null;
        }
    };

    // Blinks the current time view
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility. The blink starts when playback pauses.
            // It stops, with the view forced back to visible, on Preparing, Playing, Stopped and
            // in onStop.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. restoreListScroll and saveListState use it to read and set the scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is built from resources, or replaced by the manager's result,
     * and it may become the same instance the service plays after onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. It is
     * consumed by refreshList or onServiceConnected, whichever first has both a playlist and a
     * bound service.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the AUTO_PLAY_TRACK extra, or -1 when there is none. It is reset after one
     * attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // UI
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blink runnable and progressUpdater use it only after
     * that lookup.
     */
    private TextView timeCurrentView;
    /**
     * Cached by setTrackTitle. It is cleared in onStop and after starting a track, and
     * updateNowPlayingUi rewrites the title only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until onCreateOptionsMenu runs, and whenever refresh is not needed. showRefreshMenu
     * falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    // true if the progress should be shown when the refresh
    // button appears
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist. It decides whether the refresh item survives in
     * onCreateOptionsMenu, and it is kept across rotation.
     */
    private boolean needRefreshAction;

    // track info about the playlist
    private boolean playlistExpandable;

    /**
     * Reads the service position once a second and reschedules itself only while the service
     * reports playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00.
     * The runnable posts on the seek bar when one is cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    // Track info
    int trackInfoScrollY;
    /**
     * The dialog contents. showTrackTags or showTrackInfo fill them, onPrepareDialog reads them,
     * and they survive rotation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its views, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up. Its OK button or cancelling clears it.
     */
    boolean showingTrackInfo;
    /**
     * Non-null from choosing Track info until the lookup answers or is cancelled. onPrepareDialog
     * starts the lookup for this item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup failed. isNewHtml compares against it, so that stream is
     * not queried again; it is kept in the saved state and marked volatile.
     */
    volatile String lastBad7Html;

    // Build the sharable version of the now-playing text, formatted as follows:
    //
    // item.title + " (" + item.album + ", " + item.artist + ", " + item.year + ")" + " " + item.uri
    //
    // Missing parts are left out, and the parentheses only appear if at least one part is present.
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: title "Song", no album, artist "Band", year "1975" gives "Song (Band,
                // 1975)". With only a year it gives "Song (1975)". With none of the three, no
                // parentheses are added.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a shareable item always gets a space
                // and then its uri.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Empty text stays empty, so callers can fall back to their own share text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs once write-settings is available. It records the action, then either asks for
     * WRITE_EXTERNAL_STORAGE (through a rationale dialog when the system says one is due), or
     * starts the work at once if storage is already granted. type must be one of
     * REQUEST_CODE_SET_*, because it doubles as the permission request code.
     */
    private void setRingtoneWithPermission(final int type, int index) {
        // Stored before any dialog, because the answer arrives later in a separate callback that
        // reads these fields.
        pendingRequestCode = type;
        pendingPermissionTrack = index;
        // Ringtones require WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user. After the user sees the explanation,
                // try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // One listener serves both buttons, so which tells them apart. Only the
                        // positive button goes on to the system request; every other outcome
                        // clears the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio99438.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };
                // Back or an outside touch cancels the dialog without pressing a button, so this
                // listener clears the pending action too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionRationale(message, okListener, cancelListener);
                // callback continues in onRequestPermissionsResult()
                return;
            }
            // No explanation needed, so request it now.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // callback continues in onRequestPermissionsResult()
            return;
        }
        // WRITE_EXTERNAL_STORAGE permission has been granted
        switch (type) {
            // Maps each request code to its RingtoneManager type. Any other value does nothing.
            case REQUEST_CODE_SET_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Also cleared on the direct path, so a later permission or settings callback finds
        // nothing pending.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load FILE_NAME, treating a file older than ageInMillis
     * as not loaded. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second triggers expandPlaylist. onCreate passes
     * CACHE_ONE_DAY normally, and 0 while track info is shown or being restored.
     */
    private void loadPlaylistWithMaxAge(long ageInMillis) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.action.LOAD", null, this,
                Radio99438_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item first, so onSaveInstanceState no longer records a lookup in
     * progress. The dialog work is posted to handler, which belongs to the thread that built this
     * activity.
     */
    // A file's tags: the item's title and description with the file's artist, album and year.
    private void showTrackTags(final AudioItem item, final String artist, final String album,
                               final String year) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog is shown, so they do not
                // stack.
                removeDialog(GETTING_INFO_DIALOG);
                trackInfoTitle = item.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                // An empty stream text makes onPrepareDialog hide the stream section for file
                // tags.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                // A new result always opens at the top. Only a dialog restored after rotation uses
                // a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * The stream counterpart of showTrackTags: it fills the dialog from parsed stream metadata
     * instead of file tags. Like showTrackTags, it clears the task and pending item at once and
     * does the dialog work on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);

                    String shoutcastText;
                    // Both null and the shared TrackInfo2.empty() instance give the plain title
                    // with no stream section. The empty case is matched by reference.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current song, the title is the item title, a
                        // blank line, then the song. Example: "Station" and "Band - Tune" appear
                        // as two lines with an empty line between them.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;
                        // status 0 reads as offline and any other value as online. Each statistic
                        // ends with a line separator except the last one, the bitrate.
                        shoutcastText = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
     * separate object. It then saves the mode under PREF_PLAYLIST_MODE, where getPlaybackMode
     * finds it next time. A non-empty msg is shown as a toast; the menu callers pass null and stay
     * silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // update audio service if available
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }

        if (sp != null) {
            sp.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum constant name and read back with valueOf, so renaming a
                // constant would break reading older saved values.
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast shows.
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is updated through setRepeatMode rather
     * than through its playlist. The saved value is applied again whenever PlaylistManagerReceiver
     * receives a loaded or expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String msg) {
        // update audio service if available
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share okListener, which switches on the button id. Leaving without a button
     * goes to cancelListener, so every way out reaches one of the callers' reset paths.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist, so playback belonging to another screen shows the play
     * button here. Each button is looked up on first use when not cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True unless the URL is the one last recorded as returning a bad HTML page.
    private boolean isNewHtml(String html) {
        // A null uri is never new, so onPrepareDialog shows the item without querying its stream.
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package.
     * The result comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Same button switch as the storage rationale. Only the positive button leaves the
                // pending action in place, for onActivityResult.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens this app's own entry on the system write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, okListener, cancelListener);
        // callback continues in onActivityResult()
    }

    /**
     * Inflates the radio menu, then prunes it. Share is kept, and forced into the toolbar with its
     * icon, only while shareMenuVisible is set; refresh is kept only while needRefreshAction is
     * set. A progress request made before the menu existed is carried out here through
     * startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add the Refresh menu only if the activity's data is expandable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad step, loads the content ad into contentAdLayout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a lookup still in progress and clears the pending item and the service reference
     * before the base teardown. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On returning to the screen, only expandable playlists are refreshed. If the manager reports
     * EXPANDED the list is expanded again; if it reports SAVED the file is reloaded with the
     * one-day limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99438_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(CACHE_ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate needs to rebuild the dialogs and the refresh state after a
     * rotation. The pending item is saved only when non-null, and onCreate treats its presence as
     * a lookup to resume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read live from the dialog's ScrollView, so the description reopens where
        // the user left it. When the dialog is not showing, no offset is written and onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // These four keys are literal strings rather than constants; onCreate reads the same
        // spellings.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step, so the
     * pairs must stay matched. The null checks on the receiver fields stop a second registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerSource = PodcastPreferences.getPlayerType(this);
        // The flag is set before bindService, so neither a second onStart nor playTrackAt binds
        // again while the connection is pending.
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType value assigned on every hand-off to the
            // service.
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService reports whether binding was accepted. A false result leaves cacheBound
            // false, and onStop then skips unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once, in case the service is already bound from earlier.
        updateNowPlayingUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reverses onStart. It saves an expandable playlist, cancels the cache sync, stops the blink
     * with the time visible, unbinds both services and unregisters the receivers. Cached title and
     * seek views are dropped, so they are looked up again next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager reports a save or expand already in progress.
        if (playlistExpandable && !Radio99438_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink restarts from onServiceConnected after the next bind if still paused.
        if (blinkController != null) {
            blinkController.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // unbind the service
        if (serviceBound || serviceBindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // hideRefreshMenu also clears startProgressWhenReady, so no progress is pending into the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Builds a playlist shell with this screen's key, id, current shuffle mode and repeat off, and
     * publishes it as the manager's current playlist. It then asks the manager to expand it from
     * the four resource arrays and save the result to FILE_NAME. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR; until then the refresh action shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99438_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = FILE_PREFIX;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id. onCreate gives the same id to the
        // resource-built playlist.
        builder.id = getClass().getName();
        Radio99438_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99438_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99438_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99438_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99438_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", FILE_NAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, or else swaps in the current playlist, and restores the
     * saved scroll position. It then carries out any pending auto-play if the service is already
     * bound. Without a service, the pending fields are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio99438 // the layout to use for each item in the list
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // There's an intent to auto-play the given track.
                Playlist sp = audioService.getPlaylist();
                // The start rule matches onServiceConnected: play only into a stopped service, or
                // one paused on a different list.
                boolean differentList = (playlist.isSameAs(sp) == false);
                if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit index is used once. autoPlayPending is cleared after the block for
                // both branches.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // autoPlayPending is already false on this path, so returning early leaves
                    // nothing to clear.
                    return;
                }
                Playlist sp = audioService.getPlaylist();
                boolean differentList = (playlist.isSameAs(sp) == false);
                if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by every instance of this screen. It is distinct from
     * getPreferences(), which holds the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved value, then the local playlist, then the service, then
     * SEQUENTIAL. Example: nothing saved, no playlist, and a bound service in SHUFFLE gives
     * SHUFFLE. The saved string must be a ShuffleMode constant name, as setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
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

    /**
     * Scrolls to the row index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row in the activity's own preferences, plus the playlist's
     * playback state and current index. Runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0.
            if (firstVisible == -1) {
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

    // Brings a newly loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist no longer matches ours but is the same list as the
                // new one, the new list takes over the service's current track. The stored index
                // is kept only if it still points at the item being played; otherwise the item is
                // searched for, first as an item, then by uri. Example: index 3 while the playing
                // item sits at 5 in the new list gives 5.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        // Returns before setPlaylist, so a service playing an unrelated list keeps
                        // it.
                        return;
                    }
                    int newTrackIndex = activePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes the service's playback state whichever branch ran.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, and then it simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 means no swatch: the control bar keeps its background, but the text color is
     * still applied. A textColor of -1 makes applyThemeColor resolve the color from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Group ids tag context-menu entries by action, while each entry's item id carries the track
     * position; onContextItemSelected decodes both.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FILE = 18;
    private static final int MENU_GROUP_REMOVE_ALL_FILES = 19;

    /**
     * The item id is the list position the entry was created for, and the group chooses the
     * action. Unknown groups, and an id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Ringtone-type actions need write-settings first (from Android M), then
                        // storage permission in setRingtoneWithPermission. Both paths carry the
                        // action type and position, so the flow can resume after each prompt.
                        if (canWriteSettings() == true) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings() == true) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings() == true) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An empty text falls back to the theme color's label inside
                                // listening_to, so something is always shared.
                                if (text.length() == 0) {
                                    String accentName = AccentColors.getLabel(Radio99438.this, themeColor);
                                    text = getString(R.string.listening_to, accentName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The lookup itself starts in onPrepareDialog, which reads this field
                            // when the progress dialog is prepared.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Download the item, then play it once the download completes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are ignored here.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). Android matches PendingIntents by request code
                            // and intent but not by extras, so with flags 0 a repeated code would
                            // hand back an earlier intent that still carries an older track index
                            // and playlist id.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99438_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio99438_PlaylistManager.createLoadIntent(this, FILE_NAME);
                            // The load PendingIntent also draws its own request code from
                            // IdGenerator.next(), for the same reason given above.
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download goes straight to it.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // play PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                    audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioCacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download uses the same bound and unbound split, with
                            // AUTOPLAY false and no play intent.
                            if (audioCacheService == null) {
                                Intent audioCacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and Resume share one path: both call playTrackAt with the chosen position.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing. The request reaches the service as a startService
                    // intent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // If the row is the current track, playback stops first. The cached size is then
                // set to 0 and the list redrawn. Without the bound cache service, the size stays
                // as it was.
                case MENU_GROUP_REMOVE_FILE:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file of the chosen item only, through the bound service
                // or a DELETE intent.
                case MENU_GROUP_REMOVE_ALL_FILES:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent audioCacheIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                startService(audioCacheIntent);
                            } else {
                                audioCacheService.deleteDownloadedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // it wasn't ours, pass to the base class so it can handle it
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when its guard skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True only when the cache service is bound and the non-empty name resolves to a file on disk.
     * CacheSyncTask uses it for the keep-cached rules.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reaches the playlist and both services through radio when it runs.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of the playlist's items in line with the files on disk
    // and with what the audio service is playing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute, since the task takes no constructor arguments.
         */
        Radio99438 radio;

        /**
         * Rules per item: a persistent entry stays persistent only while files are kept and its
         * file is present.
         * A DOWNLOADED entry becomes persistent under that condition and resets to NONE otherwise.
         * QUEUED items start downloading when online. PLAYING or STREAMING on any item other than
         * the current one becomes STOPPED. The current item gets STREAMING, PLAYING or PAUSED, and
         * is left as it is when the service is neither playing nor paused.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Local copies of the playlist and service taken at the start, so reassigning the
            // fields during the run does not affect it.
            Playlist currentPlaylist = radio.playlist;
            AudioService currentService = radio.audioService;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // The online flag here is the auto-download setting, not a network check.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean online = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (currentService != null) {
                    boolean playlistIsCurrent = currentPlaylist.isSameAs(currentService.getPlaylist());
                    // When this screen's list is not the service's, playlistIsCurrent is false.
                    // Then every PLAYING or STREAMING entry below becomes STOPPED, and no item
                    // gets a play state.
                    AudioItem current = playlistIsCurrent ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop or from a
                    // newer sync stops the loop between items.
                    for (int pos = 0; pos < size && !isCancelled(); pos++) {
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean itemIsCurrent = item.isSameAs(current);
                        if (radio.audioCacheService.hasItem(url)) {
                            CacheItem ci = radio.audioCacheService.getCacheItem(url);
                            if (ci.persistent) {
                                // Example: keepCached true with the file present keeps the entry
                                // persistent. Either condition false clears persistence and marks
                                // a change.
                                if (!(keepCached && radio.cachedFileExists(ci.fileName))) {
                                    radio.audioCacheService.setItemPersistent(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && radio.cachedFileExists(ci.fileName)) {
                                    radio.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                // A DOWNLOADED entry counts as changed in both branches.
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = ci.state;
                            // QUEUED items start downloading only with auto-download on, and only
                            // if downloadable and not live. Starting a download does not mark a
                            // change.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsCurrent || !itemIsCurrent)) {
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is written on every run, so changed becomes
                        // true whenever the service is playing or paused on this list.
                        if (playlistIsCurrent && itemIsCurrent) {
                            CacheItem.CacheState newState;
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!currentService.isPaused()) {
                                    // Neither playing nor paused: the current item keeps whatever
                                    // state it had.
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // With no bound audio service, only the persistence rules run, and play states
                    // are left untouched.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int pos = 0; pos < size && !isCancelled(); pos++) {
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (radio.audioCacheService.hasItem(url)) {
                            CacheItem ci = radio.audioCacheService.getCacheItem(url);
                            if (ci.persistent) {
                                if (keepCached && radio.cachedFileExists(ci.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemPersistent(url, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && radio.cachedFileExists(ci.fileName)) {
                                    radio.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the return from the write-settings screen. The permission is checked again with
     * canWriteSettings rather than read from resultCode. If it is granted, the saved action
     * resumes in setRingtoneWithPermission, which may still ask for storage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The user has granted the WRITE_SETTINGS permission,
                    // so we can now make the same call we initially backed off from.
                    if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingPermissionTrack);
                    }
                } else {
                    // The user backed out without granting the permission, so reset the state.
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99438_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // Tells RecyclerView that changes to the list's contents do not change the view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still -1, so a value set earlier is kept.
        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        // True when the info dialog was showing or a lookup was in progress. Either way, the saved
        // playlist below loads with a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A saved pending item means the progress dialog is coming back, and onPrepareDialog
            // then restarts the lookup for it.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            // Restores the last title text, including an error or a cleared title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AUTO_PLAY_TRACK is read even on a restore; refreshList or onServiceConnected use it
            // once.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play only on a fresh start that didn't come from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is made, and its
        // broadcast will deliver the playlist.
        if (!Radio99438_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99438_track_types,
                    R.array.Radio99438_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86,400,000 ms; restoring a track
                // info dialog passes 0.
                long refreshAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? CACHE_ONE_DAY : 0L;
                loadPlaylistWithMaxAge(refreshAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same key and id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = FILE_PREFIX;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio99438_track_files,
                        R.array.Radio99438_track_titles,
                        R.array.Radio99438_track_descriptions,
                        R.array.Radio99438_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // wait for loading to finish in which case these values will be set correctly
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99438_track_types,
                        R.array.Radio99438_track_files);
            }
            // A running expand shows progress again; showRefreshMenu defers this until the menu
            // exists.
            if (Radio99438_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators. Actions for the
     * service are sent as startService intents, so they also reach a service that is still
     * starting.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this screen's list to the service and starts at its
                        // current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case R.id.prev: {
                    // Previous and next go through the service only while it holds this list.
                    // Otherwise they just move the local current index and redraw the list,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the two managed dialogs. Their contents are filled in onPrepareDialog, which runs on
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling acts only while a task is running: it stops the lookup, clears the
                // pending item, and removes the dialog so the next showDialog builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * handled stays false for the shuffle items, and for the repeat items when there is no
     * playlist, so those also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // While the service is active, this uses its now-playing text plus the current
                // item's uri when shareable; otherwise it builds the text from the local current
                // item. Example: "Song" and a shareable uri give listening_to("Song"), a space,
                // then the uri.
                String text = "";
                // If the service is bound AND has an active track...
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                // With nothing to share, the theme color's label fills listening_to, as in the
                // context-menu share.
                if (text.length() == 0) {
                    String accentName = AccentColors.getLabel(Radio99438.this, themeColor);
                    text = getString(R.string.listening_to, accentName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshList can restore it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, and clears the retain mark set for a configuration
     * change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream, description) shows its
     * heading, divider and text only when its field is non-empty. For the progress dialog, it
     * starts the lookup for pendingTrackInfoItem, choosing stream metadata, asset tags or remote
     * tags by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Reset the track info fields in case we're here because of a rotation
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // post the scroll so it happens after the layout reflects these changes
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, after
                                    // layout, not when it is posted.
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // With no pending item, the progress dialog is simply removed at the end.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried for metadata unless this uri is the one that last
                // failed; in that case the item is shown without metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                showTrackInfo(item, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                removeDialog(GETTING_INFO_DIALOG);
                                // No answer (the task gives the URL back) shows the item alone.
                                // Anything else marks the URL as bad and shows the failure.
                                if (html != null && html.equals(item.uri)) {
                                    showTrackInfo(item, TrackInfo2.empty());
                                } else {
                                    lastBad7Html = item.uri;
                                    showDialog(4);
                                }
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        // trackInfoTask is set before execute, so the progress dialog's cancel can
                        // reach it.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;

                TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                    @Override
                    public void onComplete(String artist, String album, String year, String html) {
                        showTrackTags(item, artist, album, year);
                    }

                    @Override
                    public void onError(String html) {
                        pendingTrackInfoItem = null;
                        trackInfoTask = null;
                        removeDialog(GETTING_INFO_DIALOG);
                        showDialog(4);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folderString = playlist != null ? playlist.folder : null;
                        // A playlist folder, when set, prefixes the asset path. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folderString != null && !"".equals(folderString)) {
                            filename = folderString + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset has its tags read from its uri by
                // RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // no item to get info for
            if (handler != null) {
                // Nothing to look up, so the progress dialog is removed through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The answer to the storage request made by setRingtoneWithPermission. The request code is the
     * action type, and the track comes from pendingPermissionTrack. A denied or cancelled request
     * only resets the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever happens, reset the pending action to "none".
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds a row's menu. Each entry uses the row position as its item id, so
     * onContextItemSelected knows which track was chosen. Track info is offered only when the item
     * exists; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void showToast(String s) {
        // Reuse a single Toast object rather than pile up a stack of them.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Settles textColor (the given value, or the toolbar theme's text color when -1) and
     * textColorAlt (the theme's secondary color). It then tints play, pause and stop, and colors
     * the title and time. If the theme attribute does not resolve, a -1 input leaves textColor as
     * it was and textColorAlt equals it.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        textColorAlt = this.textColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Event handling
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored while the service holds some other playlist, so only this
         * screen's playback drives these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // valueOf needs a PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service title, the pause button and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here; other paths use it only when
                        // already cached.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn, and the cache states are brought in
                // line with playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows the broadcast position, and the seek bar does too when one is
                // cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int time = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // Show the "no track" message for empty text, but keep the cleared title after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local one and
     * gets the saved repeat and shuffle modes. NOT_LOADED starts an expand. An expand error or a
     * finished expand hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it has none or is playing this one.
                final boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && audioService.getPlaylist().isSameAs(playlist) == false);
                // The modes come from preferences, so a list from file always takes the user's
                // latest choice.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loaded = Radio99438_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list is redrawn, so the new list already carries the
                    // service's current track and state.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The freshly loaded list is handed back to the manager for saving.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Restarts the blink for a paused service, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or it was too old.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // updateService is computed against the old local list before it is replaced.
                // Example: a bound service with no playlist gives true, a service playing another
                // list gives false, and no service gives false.
                final boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && audioService.getPlaylist().isSameAs(playlist) == false);
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist expanded = Radio99438_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshMenu();
            } else if ("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * TITLE lowercased plus "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return TITLE.toLowerCase() + "_event";
    }

    // user interaction
    @Override
    public void onItemClick(int position) {
        // A negative position is ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is kept even when no title view exists, so it still reaches the saved state and
     * the stop checks.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws. Callers pass the
     * same type they send to SetRingtoneService.
     */
    private String getRingtoneTypeName(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    /**
     * Before Android M, write-settings is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Radio99438.this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tim = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tim == null || tim.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the local current index. Then, if the adapter has an item there and the service is
     * bound, it hands over the playlist and sends a play intent for that index. Without an adapter
     * or a service, only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached view lets updateNowPlayingUi write the new track's title.
            trackTitleView = null;

            // After a lost connection, the same play intent is used to bind again.
            if (serviceBound == false) {
                serviceBindingStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Expands the refresh action to show progress when the menu item exists. Otherwise it records
     * the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action if present, and always clears any deferred request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Touches the UI only while the service holds this screen's list. An active service sets the
     * title (only when no title view is cached), the time, and starts progressUpdater while
     * playing; an inactive one shows 0:00. The buttons follow isPlaying either way.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the local list as the manager's current one, then asks it to save to FILE_NAME.
     * The PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99438.PlaylistManager.action.SAVE", null, this,
                Radio99438_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", FILE_NAME);
        Radio99438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds the same list, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. The first failure shows a toast, naming the sound type
     * where relevant. On success, SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(Radio99438.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio99438.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(Radio99438.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio99438.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(Radio99438.this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(Radio99438.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Key given to every playlist builder here, shared by expandPlaylist and the resource build in
     * onCreate.
     */
    private static final String FILE_PREFIX = "Radio99438/radio_playlist_20";
    /**
     * Preference keys in the getPrefs() file. They hold enum constant names, written by
     * setPlaylistMode and setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
