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
 * Acts as its own click listener for the play, pause and stop buttons and as the row-click and
 * row-context-menu listener of PlaylistAdapter; refreshPlaylistView passes this activity to the
 * adapter in all three roles. Most state lives in fields shared by the lifecycle callbacks, the
 * two ServiceConnections, the three receivers and CacheSyncTask, so a change to one field's
 * meaning usually touches several of them.
 */
public class Radio99449 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Content view of dialog 2, inflated each time onCreateDialog builds that dialog.
     * onPrepareDialog fills its rows and onSaveInstanceState reads the scroll view inside it, and
     * both skip that work while this is still null.
     */
    private View trackInfoView;

    private static boolean debugEnabled = true;
    /**
     * One static checker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it once from AccentColors.getDefault. Both share
     * paths pass it to AccentColors.getLabel for the fallback text when no track text can be
     * built.
     */
    int defaultArtId = -1;

    /**
     * -1 means nothing is pending. pendingPermissionCode holds the context-menu group (1 to 3),
     * and pendingPermissionIndex the row index.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * as StatusText and reapplied in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created lazily and reused by showToast: each message replaces the text of the same
     * toast and shows it again, so repeated mode toggles do not stack separate toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text. applyToolbarColor
     * overwrites it with a passed color, or with the theme's text color when -1 is passed and the
     * theme attribute resolves.
     */
    private int toolbarColor = -536870913;
    /**
     * Background given to the music_controls layout in onToolbarSwatchReady when the swatch is not
     * -1.
     */
    private int toolbarSwatchColor;
    /**
     * Secondary color from the toolbar theme, recomputed in applyToolbarColor; it equals
     * toolbarColor when the theme attribute does not resolve.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * Set from the boolean that bindService returns in onStart and again in onServiceConnected;
     * cleared by onStop after unbinding and by onServiceDisconnected. While true, onStart does not
     * bind the cache service again.
     */
    private boolean cacheBound;
    /**
     * True from the moment bindService is called for the player until onStop. It stops onStart and
     * playTrack from binding a second time in the gap before onServiceConnected sets serviceBound,
     * and it makes onStop unbind even if the connection never arrived.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * The four allowed flags gate both the entries added in onCreateItemContextMenu and the
     * handlers in onContextItemSelected, so a selected entry whose flag is false does nothing and
     * still returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn = false;

    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and saved as
     * NeedRefreshAction so a recreated activity keeps the item.
     */
    private boolean refreshNeeded;
    /**
     * A request to show the refresh spinner made while refreshItem was still null.
     * onCreateOptionsMenu replays it once the item exists; saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * The refresh menu item whose action view is expanded as a spinner; null before the menu is
     * built or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set in onCreate for a fresh start that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * consumes it, playing track 0 when allowed, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a list that the playlist manager must expand; it
     * chooses between loading through the manager and building the list directly, and decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Reposts itself every 1000 ms while the service reports playing, so it ends on its own once
     * playback stops; syncPlaybackUi starts it.
     */
    private Runnable progressUpdater;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; task callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receivers registered here get only broadcasts sent through LocalBroadcastManager inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean configRetained;
    private int displayRotation = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the service after onStop has unbound; most callers check it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which changes made through one are seen
     * through the other.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created in the constructor; started when the service is paused on this list and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer progressBlinker;
    private AudioCacheBinding cacheBinding;
    /**
     * Row taken from the AutoPlayTrack extra; -1 means none. It wins over autoPlayPending and is
     * cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True while dialog 2 should be visible. Saved as ShowingTrackInfo; the dialog's OK and cancel
     * both clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * The track-info strings are gathered in showTrackInfoDialog and read by onPrepareDialog,
     * where an empty or null one hides its row. All of them are saved in the instance state so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last stream whose lookup failed or returned no metadata. While an item's uri
     * equals it, differsFromLastHtml is false and dialog 3 shows an empty info dialog at once
     * instead of starting a new lookup. Saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfoDialog resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched: set before showDialog(3) and read by onPrepareDialog to
     * start the task. It is saved as GettingTrackInfo, so onCreate treats the lookup as pending
     * after recreation; the result paths set it back to null.
     */
    AudioItem trackInfoItem;

    /**
     * Player connection. Besides storing the service, it reconciles this activity's list with the
     * one the service holds and performs any pending autoplay, since both need the service
     * reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder fails this cast.
            Radio99449.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio99449.this.serviceBound = true;
            // The UI sync runs before the blinker check so the time text and buttons reflect the
            // service first; the blinker then marks a paused track of this list.
            Radio99449.this.syncPlaybackUi();
            if (Radio99449.this.audioService != null && Radio99449.this.isCurrentPlaylistPlaying()
                    && Radio99449.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio99449.this.progressBlinker != null) {
                    Radio99449.this.progressBlinker.start();
                }
            }
            // Reconciling needs both sides; without a playlist yet, PlaylistManagerReceiver later
            // hands the list to the service through syncServicePlaylist.
            if (Radio99449.this.playlist != null && Radio99449.this.audioService != null) {
                Playlist servicePlaylist = Radio99449.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance so its current index and playback state show in the rows.
                    // A non-empty service list for another playlist is left untouched here.
                    if (Radio99449.this.playlist.isSameAs(servicePlaylist)) {
                        Radio99449.this.playlist = servicePlaylist;
                        Radio99449.this.audioService.playerType = 3;
                        Radio99449.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio99449.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this activity's
                    // list, with setAutoStart(false) as in the branch above.
                    Radio99449.this.audioService.setPlaylist(Radio99449.this.playlist);
                    Radio99449.this.audioService.playerType = 3;
                    Radio99449.this.audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index from the launching intent wins over the plain
                // autoplay flag. Both are cleared, so a later rebind does not restart playback.
                // As in refreshPlaylistView, playback starts only when the service is stopped, or
                // paused on another list.
                boolean canAutoPlay = Radio99449.this.audioService.isStopped()
                        || (Radio99449.this.audioService.isPaused() && !Radio99449.this.playlist.isSameAs(Radio99449.this.audioService.getPlaylist()));
                if (Radio99449.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Radio99449.this.playTrack(Radio99449.this.autoPlayTrackIndex);
                    }
                    Radio99449.this.autoPlayTrackIndex = -1;
                    Radio99449.this.autoPlayPending = false;
                    return;
                }
                if (Radio99449.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio99449.this.playTrack(0);
                    }
                    Radio99449.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            Radio99449.this.serviceBound = false;
        }
    };

    /**
     * Cache connection: switchToFile and then loadAndMerge with this activity's own file run
     * before the sync starts, because CacheSyncTask reads the cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio99449.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio99449.this.cacheBound = true;
            Radio99449.this.cacheService.switchToFile("audio_cache.dat");
            Radio99449.this.cacheService.loadAndMerge("Radio99449_cache.dat");
            Radio99449.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            Radio99449.this.cacheBound = false;
            Radio99449.this.cacheBinding = null;
        }
    };

    /**
     * Builds the blink tick and the progress updater once per instance; neither runs until a
     * paused state or syncPlaybackUi starts them.
     */
    public Radio99449() {
        // Each tick toggles the time text between visible and invisible, at a rate set by
        // BlinkTimer. Nothing happens while the time view has not been looked up yet.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio99449.this.currentTimeView != null) {
                    TextView timeView = Radio99449.this.currentTimeView;
                    // INVISIBLE keeps the view's space, so the blinking time text does not shift
                    // the controls beside it.
                    timeView.setVisibility(Radio99449.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio99449.this.blinkOn = !Radio99449.this.blinkOn;
                }
            }
        });
        // Reads the position from the service; -1 means no position and shows 0:00. The seek bar
        // branch and the text-only branch differ only in the views they update and post on, and
        // both repost only while isPlaying is true.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                int position;
                if (Radio99449.this.audioService != null) {
                    if (Radio99449.this.seekBar != null) {
                        position = Radio99449.this.audioService.getPosition();
                        if (position != -1) {
                            Radio99449.this.seekBar.setProgress(position);
                            Radio99449.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio99449.this.seekBar.setProgress(position);
                            Radio99449.this.setTimeText("0:00");
                        }
                        if (Radio99449.this.audioService.isPlaying()) {
                            // The seek bar branch returns after scheduling, so only one next run
                            // is posted per run.
                            Radio99449.this.seekBar.postDelayed(Radio99449.this.progressUpdater, 1000);
                            return;
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated, and the time view
                    // schedules the next run.
                    position = Radio99449.this.audioService.getPosition();
                    if (position != -1) {
                        Radio99449.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio99449.this.setTimeText("0:00");
                    }
                    if (Radio99449.this.audioService.isPlaying()) {
                        Radio99449.this.currentTimeView.postDelayed(Radio99449.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Hey", no album, artist "Band" and year
     * "1970" give "Hey (Band, 1970)". An item for which isCurrent() is true also gets a space plus
     * its uri. An item without a title falls back to its uri. A null item, or one with neither
     * title nor uri, yields an empty string so the caller's fallback applies.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The result starts empty; each branch below either fills it or leaves it empty for the
        // check at the end.
        String title = "";
        if (audioItem != null) {
            // A missing or empty title uses the uri as the whole text, with no parenthesis and no
            // second uri.
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                int hasAlbum;
                int hasArtist;
                int hasYear;
                title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Each part counts only when non-null and non-empty; the flags hold 0 or 1.
                hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                hasYear = (year != null && year.length() > 0) ? 1 : 0;
                // The parenthesis is added only if at least one part exists. The first present
                // part opens it and later ones follow after a comma: album only gives "Hey
                // (Best)", artist and year give "Hey (Band, 1970)", all three give "Hey (Best,
                // Band, 1970)".
                if (!(hasAlbum == 0 && hasArtist == 0 && hasYear == 0)) {
                    String str = title + " (";
                    if (hasAlbum != 0) {
                        str = str + album;
                        if (hasArtist != 0) {
                            str = str + ", " + artist;
                        }
                        if (hasYear != 0) {
                            str = str + ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        str = str + artist;
                        if (hasYear != 0) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        str = str + year;
                    }
                    title = str + ")";
                }
                // isShareable() decides whether the uri follows the text after one space, for
                // example "Hey (Band) a.mp3".
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            }
        }
        // An empty result is returned unformatted, so callers see length 0 and use the
        // AccentColors label instead.
        if (title.length() == 0) {
            return "";
        }
        // The text is wrapped in the listening_to format string.
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Storage-permission step of the set-as-sound flow. permissionCode 1, 2 and 3 are the
     * context-menu groups and map to sound types 1, 2 and 4; index is the row position. Both are
     * stored first because the system permission dialog answers later, in
     * onRequestPermissionsResult, which reads pendingPermissionIndex.
     */
    private void setSoundWithStoragePermission(int permissionCode, int index) {
        // Recorded before any dialog or request, so the answer that arrives later can still find
        // the row.
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionIndex = index;
        // 0 is PERMISSION_GRANTED, so this branch runs while storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request runs only after the user confirms; any other
            // answer, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio99449.this.pendingPermissionCode = -1;
                                Radio99449.this.pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the request code, so
                                // onRequestPermissionsResult gets 1, 2 or 3 back and maps it to
                                // the sound type.
                                ActivityCompat.requestPermissions(Radio99449.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio99449.this.pendingPermissionCode);
                                return;
                            default:
                                Radio99449.this.pendingPermissionCode = -1;
                                Radio99449.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio99449.this.pendingPermissionCode = -1;
                        Radio99449.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // No rationale is due, so the system dialog is requested directly with the same 1 to 3
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        // Permission already held: the sound is set now. Group 3 maps to sound type 4, as in
        // onRequestPermissionsResult and getSoundTypeName; any other code does nothing.
        switch (permissionCode) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
        }
        // Cleared here because no later callback consumes the pending values on this path.
        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge in milliseconds;
     * onRestart passes 86400000, one day, and onCreate passes that or 0 while a track-info dialog
     * is pending. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.LOAD", null, this, Radio99449_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99449_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Writes the mode to the activity's list and to the list the service holds, which may be the
     * same object, then stores its name under PLAYLIST_MODE. getPlaylistShuffleMode reads that
     * preference before anything else, so the stored value decides the mode of the next built or
     * loaded list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessageOnChange) {
        Playlist currentPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a list built right after this call already sees
                // the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and changes the mode silently; the shuffle indicator passes
        // a message.
        if (toastMessageOnChange != null && toastMessageOnChange.length() > 0) {
            showToast(toastMessageOnChange);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode. The
     * stored REPEAT_MODE name is what PlaylistManagerReceiver applies to every loaded or expanded
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageOnChange) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessageOnChange != null && toastMessageOnChange.length() > 0) {
            showToast(toastMessageOnChange);
        }
    }

    /**
     * Used for streams and for lookups that end without tags: artist, album and year are empty, so
     * those rows are hidden.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        showTrackInfoDialog(item, trackInfo, "", "", "");
    }

    /** A file's tags go in artist, album and year; a stream has none. */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo, final String artist,
            final String album, final String year) {
        // The lookup is over, so the task and item are dropped first; onSaveInstanceState then no
        // longer stores GettingTrackInfo.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, so a task callback can call
            // this method wherever it runs.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed once an answer is in, and dialog 2 replaces
                    // it below.
                    Radio99449.this.removeDialog(3);
                    String feedDescription = "";
                    // TrackInfo2.empty() is compared by identity; for it, or null, only the item's
                    // title is shown and the stream section stays empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Radio99449.this.trackInfoTitle = item.title;
                    } else {
                        String breakString = System.getProperty("line.separator");
                        String description = trackInfo.getSongTitle();
                        String title = item.title;
                        // The song title is appended after a blank line only when non-empty: item
                        // title "Station" and song "Song" give "Station", two line separators,
                        // then "Song".
                        if (description.length() > 0) {
                            title = title + breakString + breakString + trackInfo.getSongTitle();
                        }
                        Radio99449.this.trackInfoTitle = title;
                        // Five lines joined by the line separator: online or offline by whether
                        // status is non-zero, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        feedDescription = Radio99449.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakString
                                + Radio99449.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + breakString
                                + Radio99449.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + breakString
                                + Radio99449.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + breakString
                                + Radio99449.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    Radio99449.this.trackInfoShoutcast = feedDescription;
                    // Empty artist, album and year make onPrepareDialog hide those rows.
                    Radio99449.this.trackInfoArtist = artist;
                    Radio99449.this.trackInfoAlbum = album;
                    Radio99449.this.trackInfoYear = year;
                    Radio99449.this.trackInfoDescription = item.description;
                    // New content starts at the top; only a recreated dialog scrolls back to a
                    // saved offset.
                    Radio99449.this.trackInfoScrollY = 0;
                    Radio99449.this.trackInfoShowing = true;
                    // onCreateDialog builds dialog 2 once; onPrepareDialog copies the fields above
                    // into it on every show.
                    Radio99449.this.showDialog(2);
                    Radio99449.this.differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** The lookup failed: the progress dialog 3 gives way to the error dialog 4. */
    private void showTrackInfoError() {
        // Clearing these first means onSaveInstanceState stops recording a pending lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio99449.this.removeDialog(3);
                    Radio99449.this.showDialog(4);
                }
            });
        }
    }

    /**
     * One click listener handles both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers dismissal with back, which fires no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playingRequested) {
        boolean isPlaying = playingRequested && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            // Buttons are looked up lazily because the controls come from a ViewStub inflated in
            // onCreate.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri and for the uri of the last failed stream, true otherwise. Example:
     * after a failure on uri u, differsFromLastHtml(u) stays false until lastBadHtml changes.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && false == html.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when system settings are not writable. The code and row
     * are kept, and OK opens the system write-settings screen with request code 50;
     * onActivityResult then continues with the storage step if writing became allowed.
     */
    private void requestWriteSettingsPermission(int permissionCode, int index) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio99449.this.pendingPermissionCode = -1;
                        Radio99449.this.pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri limits the settings screen to this app.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        Radio99449.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio99449.this.pendingPermissionCode = -1;
                        Radio99449.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio99449.this.pendingPermissionCode = -1;
                Radio99449.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * -1 means resolve the tint from the theme: the toolbar_theme attribute gives a theme id, and
     * that theme's text color becomes the tint. When the attribute does not resolve, the previous
     * toolbarColor stays.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            toolbarColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarColor != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColor));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // The accent starts as the tint and is replaced by the theme's secondary color when the
        // attribute resolves, with the tint passed as the default.
        this.toolbarAccentColor = this.toolbarColor;
        // The parameter variable is reused here to hold the attribute's resource id, not a color.
        toolbarColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarColor != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarColor), this.toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and paints it in the tint.
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks run in order and each failure shows a long toast: storage mounted, playlist present,
     * row valid, not a live stream, and for a ringtone a phone. Only then does SetRingtoneService
     * get the item, the playlist folder and the sound type 1, 2 or 4; its answer arrives as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // isValidIndex turns an out-of-range row, including -1, into the
                // could-not-get-item toast. The pending row is not part of the instance state, so
                // a permission answer arriving after recreation carries -1 and ends there.
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup so the text survives even when the view is missing.
        this.statusText = text;
        // playTrack and onStop clear the cached view, and a fresh lookup happens here.
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The activity list's current index moves first, even when nothing can be played. Playback
     * starts only when the adapter has an item at that row and the service is known: the list is
     * handed over and a play intent carrying TRACK_INDEX is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes syncPlaybackUi rewrite the title from the service,
            // since it sets the title only while this field is null.
            this.trackTitleView = null;
            // Not bound yet, so the service is bound with the same intent and the UI is synced in
            // onServiceConnected instead.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws, so callers must turn
     * group 3 into type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist by expansion: a base list with this activity's key, AUTOMATIC source,
     * the stored shuffle mode, repeat OFF and the class name as id is set as the manager's current
     * list, then EXPAND carries the four resource arrays, the file name and SAVE_AFTER_EXPANDING.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99449_PlaylistManager.class);
        Playlist.PlaylistExpander createPlaylistBuilder = new Playlist.PlaylistExpander(this);
        createPlaylistBuilder.key = "Radio99449/radio_playlist_31";
        createPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        createPlaylistBuilder.shuffleMode = getPlaylistShuffleMode();
        createPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        createPlaylistBuilder.id = getClass().getName();
        // The base list is set on the manager before the intent is sent.
        Radio99449_PlaylistManager.setCurrentPlaylist(createPlaylistBuilder.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99449_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99449_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99449_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99449_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99449_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
        // with ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the list, then restores the
     * saved scroll position. Autoplay happens only when the service is stopped, or is paused
     * on another list, so a track already playing is never interrupted. The pending index is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio99449));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the row saved by savePlaybackPosition, or row 0 when none was saved.
        restoreListPosition();
        // Without the service, autoplay stays pending and onServiceConnected handles it.
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrackIndex >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay request, so nothing else happens.
                return;
            }
            // Reached after either attempt, so a pending autoplay is tried once.
            this.autoPlayPending = false;
        }
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the activity's list, then the service, then
     * SEQUENTIAL; each fallback is used only when every earlier source is absent. A stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's private preferences; 0, the top, when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * True when the service holds a list equal to this one by isSameAs, whatever the playback
     * state; it does not check that audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's playback
     * state name and current index. Only listIndex is read back in this class, by
     * restoreListPosition.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list goes to the manager through its static setCurrentPlaylist before the SAVE intent,
     * so what is saved is whatever this.playlist holds at this moment.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.action.SAVE", null, this, Radio99449_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99449_playlist.json");
        Radio99449_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A named preference file, separate from the per-activity getPreferences(MODE_PRIVATE) used for
     * the list position. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings permission, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing manager is counted as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Does nothing unless the service holds this list. When the service is active it writes the
     * title (only if the view cache was cleared), the current time, and starts the progress
     * updater while playing; otherwise the time reads 0:00. The buttons then follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // One post starts the self-repeating updater.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or list changes nothing.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list matches the activity's previous list, the index step is
                // skipped; otherwise the new list must be the same playlist as the service's, or
                // nothing is handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in the new list by item, then by
                    // uri: if it sat at row 4 and the reloaded list has it at row 6, row 6 becomes
                    // current. Not found gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list so its rows show the
                // real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list, so a first load reaches the service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the row as the item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId. A row
     * without an item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, which setAsSound checks again.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99449_activity_title);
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
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the code used by requestWriteSettingsPermission. If writing is now allowed and both
     * pending values are set, the flow continues with the storage step; if writing is still
     * refused, the request is dropped. super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionCode == -1 || this.pendingPermissionIndex == -1)) {
                    setSoundWithStoragePermission(this.pendingPermissionCode, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop act only when the service is known. Prev and next send to the service
     * only when it holds this list, and otherwise move the selection in the local list and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        Intent actionIntent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the current list to the service first and starts at its current
                    // index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(actionIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying makes sure the service holds this list, so its previous
                // action refers to these rows.
                if (isCurrentPlaylistPlaying()) {
                    actionIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(actionIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlaylistShuffleMode, so the
                // stored preference wins over the list's own field.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle order is OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing list or
                // mode counts as OFF.
                Playlist.RepeatMode currentRepeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the row in the item id. Every
     * handled group returns true, even when a check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent actionIntent;
        int trackIndex = item.getItemId();
        // An item id of -1 is not a playlist row, so super handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                // Write-settings access is checked before storage: without it the write-settings
                // screen comes first and onActivityResult continues the chain.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        String shareText;
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            // An empty text, from an item without title or uri, falls back to the
                            // listening_to text built from the AccentColors label.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AccentColors.getLabel(this, this.defaultArtId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog of
                        // dialog 3 reads it to start the lookup.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate:
                        // with flags 0, a PendingIntent whose intent differs from an existing one
                        // only in extras returns the existing token, and the track index and title
                        // would not be updated.
                        int playRequestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent is built for AudioService with PLAYER_TYPE 3, the
                        // playlist id, the manager's preference prefix and, when present, the
                        // title, and is wrapped in a PendingIntent for the download request.
                        intent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99449_PlaylistManager.getPrefsName());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }
                        // A second PendingIntent carries the manager's load intent for the saved
                        // list file.
                        actionIntent = Radio99449_PlaylistManager.createLoadIntent(this, "Radio99449_playlist.json");
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), actionIntent, 0));
                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (playbackPendingIntent != null) {
                            // With the cache service bound, the download goes through it directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri, false, true, playbackPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent shows the unable-to-start toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playback: a direct call when bound, else a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        } else {
                            actionIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (!(this.playlist == null || this.cacheService == null)) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only when the service holds this list and the row is its current
                // index.
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean isCurrentTrack;
                    boolean needNotify = false;
                    // For the current track of the service's list, playback is stopped before the
                    // cached size is reset to 0; for any other row only the size is reset, and
                    // only with a bound cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                        }
                        needNotify = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        // The rows are redrawn only when something changed.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without the bound service the deletion goes through a DELETE intent to
                        // the cache service.
                        if (this.cacheService == null) {
                            actionIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        } else {
                            this.cacheService.deleteDownloadedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers every receiver on this manager, so it must exist before the first
        // onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99449_activity_title);
        // The controls come from a ViewStub filled with radio_controls; if inflation gives
        // nothing, the stub is hidden.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after inflation so the click listeners reach the inflated
        // controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 is the field's unset value.
        if (this.defaultArtId == -1) {
            this.defaultArtId = AccentColors.getDefault(this);
        }
        boolean trackInfoPending;
        // Restores the state written by onSaveInstanceState under the same keys. trackInfoPending
        // becomes true if dialog 2 was showing or a lookup was still running.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back on the view at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean isComingFromNotification;
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isComingFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            isComingFromNotification = false;
        }
        // Autoplay is wanted only on a fresh start that did not come from a notification; a
        // recreated activity never sets this flag.
        this.autoPlayPending = savedInstanceState == null ? !isComingFromNotification : false;
        // When the manager is already busy no second load starts: a fresh start only computes
        // expandability, and the spinner shows if expansion is under way. The result arrives
        // through PlaylistManagerReceiver.
        if (Radio99449_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99449_track_types, R.array.Radio99449_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio99449_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99449_track_types, R.array.Radio99449_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 86400000 ms, one day, unless the info dialog was showing or being
                // fetched, in which case 0 is passed.
                long maxAge = !this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built here from the four resource arrays, with
                // the same key, source, modes and id as loadPlaylistFromResources, and shown at
                // once.
                Playlist.PlaylistExpander baseBuilder = new Playlist.PlaylistExpander(this);
                baseBuilder.key = "Radio99449/radio_playlist_31";
                Playlist.PlaylistExpander builder = baseBuilder.fromResources(this, R.array.Radio99449_track_files, R.array.Radio99449_track_titles, R.array.Radio99449_track_descriptions, R.array.Radio99449_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's colors; onToolbarSwatchReady may apply other
        // colors later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info and 3 the progress shown while it is fetched; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view per creation; onPrepareDialog reads this field, so it always refers
                // to the view inside the latest dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops saving
                        // the dialog as open.
                        Radio99449.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio99449.this.trackInfoShowing = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the lookup, forgets it and removes
                // dialog 3. Without a task the listener does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio99449.this.trackInfoTask != null) {
                            Radio99449.this.trackInfoTask.cancel(true);
                            Radio99449.this.trackInfoTask = null;
                            Radio99449.this.trackInfoItem = null;
                            Radio99449.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when shareMenuVisible, and
        // removed otherwise.
        if (this.shareMenuVisible) {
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
        // The refresh item exists only when needed, and a spinner requested earlier is replayed
        // now that the item is found.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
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
        // A lookup still running is cancelled with interruption, and the service reference is
        // dropped before super runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text, first choice: while the service is active, its now-playing text
                // unless it is the no_track string, followed by the current item's uri when
                // isShareable. Second choice: the activity list's current item through
                // buildNowPlayingText. Last: the AccentColors label.
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AccentColors.getLabel(this, this.defaultArtId)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the list, so
                // refreshPlaylistView scrolls back to it.
                savePlaybackPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a list; without one the item is left unhandled and goes to
                // super.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        savePlaybackPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: copies the saved strings into the inflated view. Each of the five sections
        // hides its heading, line and text when its value is null or empty and shows them
        // otherwise.
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the track_has_no_title string.
                    String titleText = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0)
                            ? getString(R.string.track_has_no_title)
                            : this.trackInfoTitle;
                    titleTextView.setText(titleText);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                // The description section ends the method: when it is empty the method returns, so
                // the saved scroll offset is reapplied only when a description is shown.
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView.scrollTo clamps to the content height, so an earlier call
                        // could land short.
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Radio99449.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3: starts the lookup for trackInfoItem, or removes the dialog on the next
            // main-thread turn when there is none.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams: a uri not marked bad gets a StreamMetadataTask; a marked one shows
                // the empty info dialog at once without a new lookup.
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                // The returned text is parsed into TrackInfo2 and shown through
                                // onTrackInfo2Ready.
                                onTrackInfo2Ready(audioItem.uri, TrackInfo2.parse(html));
                            }

                            // The task gives the stream's own uri back when no answer came; any
                            // other failure marks the uri and shows the error dialog.
                            @Override
                            public void onError(String html) {
                                if (html == null || !html.equals(audioItem.uri)) {
                                    Radio99449.this.lastBadHtml = audioItem.uri;
                                    Radio99449.this.showTrackInfoError();
                                } else {
                                    onTrackInfo2Ready(audioItem.uri, TrackInfo2.empty());
                                }
                            }

                            // Null or empty metadata marks the uri as bad, so the next request for
                            // the same stream shows the dialog without a lookup.
                            public void onTrackInfo2Ready(String url, TrackInfo2 trackInfo) {
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    Radio99449.this.lastBadHtml = url;
                                }
                                Radio99449.this.showTrackInfoDialog(audioItem, trackInfo);
                            }
                        });
                        // Stored before execute so the progress dialog's cancel can reach it.
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    return;
                }
                // Files: both task kinds share one callback that passes the tags into the dialog
                // or shows the error dialog.
                this.trackInfoItem = audioItem;
                TrackInfoTaskCallback infoListener = new TrackInfoTaskCallback() {
                    @Override
                    public void onComplete(String artist, String album, String year, String html) {
                        Radio99449.this.showTrackInfoDialog(audioItem, TrackInfo2.parse(html), artist, album, year);
                    }

                    @Override
                    public void onError(String html) {
                        Radio99449.this.showTrackInfoError();
                    }
                };
                // Assets are opened relative to the playlist folder: folder "music" and uri
                // "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio99449.this.showTrackInfoDialog(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by its uri with RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up, so the progress dialog is removed on the next main-thread turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio99449.this.removeDialog(3);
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
     * Codes 1 to 3 come from setSoundWithStoragePermission and map to sound types 1, 2 and 4; a
     * grant sets the sound for the stored row and a denial does nothing. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: EXPANDED re-expands from resources and SAVED loads
        // the saved file with a one-day max age; any other status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99449_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pairs with the restore in onCreate, key by key. GettingTrackInfo is written only while a
     * lookup is running, and TrackInfoScrollY only while dialog 2 is showing and its view exists,
     * so onCreate otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int backgroundColor) {
        // -1 means no swatch: the control bar keeps its background, while the tint is still
        // updated from backgroundColor.
        if (primarySwatchColor != -1) {
            this.toolbarSwatchColor = primarySwatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        // A backgroundColor of -1 makes applyToolbarColor use the theme.
        applyToolbarColor(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler view, which onCreate uses without a null check,
        // along with the music_controls stub and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, then
     * syncs the UI from whatever service is already known. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            // The player is bound with a START intent carrying PLAYER_TYPE 3; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound, leaving the flag false
            // so the next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // With a service reference kept from before onStop, the UI is synced at once rather than
        // waiting for the new connection.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio99449_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The blinker is started again from onServiceConnected after the next bind if still
        // paused.
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        // Makes the time visible in case the blinker stopped while it was hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds when bound or still binding, so a connection that never completed is released
        // too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped; the title view is looked up again on next use, which also
        // makes syncPlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and drops a remembered request.
        hideRefreshProgress();
    }

    /** A new sync replaces one still running, which is cancelled between items. */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads its fields.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Brings the cache records of every playlist row in line with the files on disk and the
     * player's state. It reads the activity's playlist, cache service and player service on a
     * background thread and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio99449 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Both the list and the cache service are needed; without either nothing is checked
            // and false is returned.
            Playlist playlist = this.activity.playlist;
            AudioCacheService audioCacheService = this.activity.cacheService;
            if (playlist == null || audioCacheService == null) {
                return Boolean.valueOf(false);
            }
            // With keepCached off no file lookup is made below, so every file counts as absent.
            boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
            boolean isAutoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
            boolean changesMade = false;
            String uri;
            AudioService audioService = this.activity.audioService;
            if (audioService != null) {
                // Rows can be current only when this list is the service's; otherwise items are
                // compared with AudioItem.empty(), and isCurrentItem is only ever read together
                // with isTheActivePlaylist.
                boolean isTheActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = isTheActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                // isCancelled is checked before every row, so a cancelled sync stops between rows.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A persistent record stays persistent only while its file exists;
                            // otherwise it loses persistence.
                            if (cacheItem.persistent) {
                                File mediaFile;
                                boolean isCached;
                                mediaFile = null;
                                if (keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    mediaFile = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                }
                                if (mediaFile == null || !mediaFile.exists()) {
                                    isCached = false;
                                } else {
                                    isCached = true;
                                }
                                if (!isCached) {
                                    this.activity.cacheService.setItemPersistent(uri, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                File mediaFile;
                                boolean isCached;
                                mediaFile = null;
                                if (keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    mediaFile = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                }
                                if (mediaFile == null || !mediaFile.exists()) {
                                    isCached = false;
                                } else {
                                    isCached = true;
                                }
                                if (isCached) {
                                    this.activity.cacheService.setItemPersistent(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued records are downloaded only with auto-download on, and only
                            // for downloadable, non-live items.
                            if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isTheActivePlaylist || !isCurrentItem) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other states leave it as is. This runs even for
                        // rows without a cache record.
                        if (isTheActivePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changesMade = true;
                            } else if (audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }
                }
            } else {
                // No player service: only the file checks run, and queued and playing states are
                // left alone.
                int count = playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        uri = item.uri;
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                File mediaFile;
                                boolean isCached;
                                mediaFile = null;
                                if (keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    mediaFile = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                }
                                if (mediaFile == null || !mediaFile.exists()) {
                                    isCached = false;
                                } else {
                                    isCached = true;
                                }
                                if (isCached) {
                                    // A persistent record whose file exists needs no change, so
                                    // the row is skipped before changesMade is set.
                                    continue;
                                }
                                this.activity.cacheService.setItemPersistent(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                File mediaFile;
                                boolean isCached;
                                mediaFile = null;
                                if (keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    mediaFile = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                }
                                if (mediaFile == null || !mediaFile.exists()) {
                                    isCached = false;
                                } else {
                                    isCached = true;
                                }
                                if (isCached) {
                                    this.activity.cacheService.setItemPersistent(uri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Records in any other state are skipped.
                                continue;
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changesMade) {
            // A cancelled run, or one without changes, does not redraw the rows.
            if (!isCancelled() && changesMade && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns playlist manager broadcasts into a new list for the adapter and the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so it compares the service's list with the
                // old one: true when the service has no list or holds the old one, false without a
                // service.
                updateService = Radio99449.this.audioService == null ? false : Radio99449.this.audioService.getPlaylist() == null ? true : Radio99449.this.audioService.getPlaylist().isSameAs(Radio99449.this.playlist);
                repeatMode = Playlist.RepeatMode.valueOf(Radio99449.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = Radio99449.this.getPlaylistShuffleMode();
                // The loaded list is read from the manager's static current playlist.
                newPlaylist = Radio99449_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio99449.this.playlist = newPlaylist;
                    // The saved repeat setting and the current shuffle mode are applied on every
                    // load, so modes stored with the list never reach the live list.
                    Radio99449.this.playlist.repeatMode = repeatMode;
                    Radio99449.this.playlist.shuffleMode = shuffleMode;
                    // The service is updated by syncServicePlaylist before refreshPlaylistView,
                    // whose autoplay check compares this list with the service's.
                    Radio99449.this.syncServicePlaylist(Radio99449.this.playlist);
                    Radio99449.this.refreshPlaylistView();
                    // A loaded list is saved back to the file; the expanded branch below does not
                    // save.
                    Radio99449.this.savePlaylistToFile();
                    // When the service held the old list or none, it is given the new list again,
                    // even if syncServicePlaylist already handed it over.
                    if (updateService) {
                        Radio99449.this.audioService.setPlaylist(Radio99449.this.playlist);
                        Radio99449.this.audioService.playerType = 3;
                    }
                    // As in onServiceConnected, the UI is synced and the blinker restarted for a
                    // paused track of this list.
                    Radio99449.this.syncPlaybackUi();
                    if (Radio99449.this.audioService != null && Radio99449.this.isCurrentPlaylistPlaying()
                            && Radio99449.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio99449.this.progressBlinker != null) {
                            Radio99449.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays.
                Radio99449.this.loadPlaylistFromResources();
            } else if ("com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = Radio99449.this.audioService == null ? false : Radio99449.this.audioService.getPlaylist() == null ? true : Radio99449.this.audioService.getPlaylist().isSameAs(Radio99449.this.playlist);
                repeatMode = Playlist.RepeatMode.valueOf(Radio99449.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = Radio99449.this.getPlaylistShuffleMode();
                newPlaylist = Radio99449_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio99449.this.playlist = newPlaylist;
                    Radio99449.this.playlist.repeatMode = repeatMode;
                    Radio99449.this.playlist.shuffleMode = shuffleMode;
                    Radio99449.this.syncServicePlaylist(Radio99449.this.playlist);
                    Radio99449.this.refreshPlaylistView();
                    if (updateService) {
                        Radio99449.this.audioService.setPlaylist(Radio99449.this.playlist);
                        Radio99449.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                Radio99449.this.hideRefreshProgress();
            } else if (!"com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaclassicrock.Radio99449.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR with status ERROR_EXPANDING hides the spinner; a missing status is
                // ignored, and a name that is not a PlaylistStatus makes valueOf throw.
                String status = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio99449.this.hideRefreshProgress();
                            return;
                        default:
                            return;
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
     * Applies player broadcasts to the controls, but only while the service holds this list, so
     * broadcasts about another list leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage;
            String nowPlayingText;
            String action = intent.getAction();
            if (!Radio99449.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: new title, pause button shown, blinker stopped with the time
                    // visible, progress reset to 0:00.
                    case Preparing:
                        if (Radio99449.this.audioService != null) {
                            Radio99449.this.setTrackTitle(Radio99449.this.audioService.getNowPlayingText());
                        }
                        Radio99449.this.updatePlayPauseButtons(true);
                        if (Radio99449.this.progressBlinker != null && Radio99449.this.currentTimeView != null) {
                            Radio99449.this.progressBlinker.stop();
                            Radio99449.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio99449.this.seekBar != null) {
                            Radio99449.this.seekBar.setProgress(0);
                        }
                        Radio99449.this.setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing: syncPlaybackUi writes the time and starts the updater, and the
                        // buttons are set again with playing requested.
                        Radio99449.this.syncPlaybackUi();
                        Radio99449.this.updatePlayPauseButtons(true);
                        if (Radio99449.this.progressBlinker != null && Radio99449.this.currentTimeView != null) {
                            Radio99449.this.progressBlinker.stop();
                            Radio99449.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: the play button returns and the time starts blinking.
                        Radio99449.this.updatePlayPauseButtons(false);
                        if (Radio99449.this.progressBlinker != null) {
                            Radio99449.this.progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped: the seek bar is looked up if needed and reset, the time reads
                        // 0:00 and the blinker stops. The title is blanked unless it is null or
                        // already the no_track string.
                        if (Radio99449.this.seekBar == null) {
                            Radio99449.this.seekBar = (SeekBar) Radio99449.this.findViewById(R.id.seekbar);
                        }
                        if (Radio99449.this.seekBar != null) {
                            Radio99449.this.seekBar.setProgress(0);
                        }
                        Radio99449.this.setTimeText("0:00");
                        Radio99449.this.updatePlayPauseButtons(false);
                        if (Radio99449.this.progressBlinker != null && Radio99449.this.currentTimeView != null) {
                            Radio99449.this.progressBlinker.stop();
                            Radio99449.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio99449.this.statusText != null && !Radio99449.this.statusText.equals(Radio99449.this.getString(R.string.no_track))) {
                            Radio99449.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache records are synced to
                // the new state.
                RecyclerView.Adapter adapter = Radio99449.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                Radio99449.this.startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio99449.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    Radio99449.this.seekBar.setProgress(position);
                    Radio99449.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                Radio99449.this.setTimeText(TimeFormatter.format(position));
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is Stopped, with a
                // title that is neither null nor no_track, is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio99449.this.getString(R.string.no_track);
                } else if (!(Radio99449.this.audioService == null || Radio99449.this.audioService.getState() != AudioService.PlaybackState.Stopped || Radio99449.this.statusText == null || Radio99449.this.statusText.equals(Radio99449.this.getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                Radio99449.this.setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message changes nothing.
                if (errorMessage != null) {
                    Radio99449.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
