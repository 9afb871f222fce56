/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls,
 * driving playback through AudioService and track downloads through AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it,
 * so the service references and receivers are set up between those two calls. A fixed playlist is
 * built at once from resource arrays, while an expandable one is requested from
 * Radio99419_PlaylistManager and arrives later through PlaylistManagerReceiver, which then hands
 * it to the service. Long-press menus lead to a ringtone permission chain, sharing, cache
 * downloads and a track info lookup that runs on background tasks behind dialogs 2 and 3.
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

public class Radio99419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * isParentReachable passes this activity and the key "material" to this helper, which all
     * instances share.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private Toast toast = null;
    /**
     * Tint for the control buttons and the title and time text; it keeps this initial value until
     * applyToolbarTheme resolves a colour from the toolbar theme or receives one from
     * onToolbarSwatchReady.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Secondary colour derived in applyToolbarTheme; it starts as the same initial value and falls
     * back to toolbarThemeColor when no toolbar theme resolves.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding is raised when a bind to AudioService is issued (onStart, playTrack) and
     * serviceBound when the connection arrives. onStart binds only when both are false, and onStop
     * unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean configChanging;
    /**
     * These four flags gate both the long-press menu entries and their handlers; as initialised,
     * only sharing is offered, and no code in this class assigns them again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the pause blink: the blink runnable shows the time view when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    private View trackInfoView;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet, so onCreateOptionsMenu
     * can expand it once the menu is built; cleared by hideRefreshAction and kept across
     * recreation in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable on a fresh
     * start and is restored from the saved state on recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Ringtone type code (1 ringtone, 2 notification sound, 3 alarm sound, as mapped in
     * onRequestPermissionsResult) and track index carried across the settings screen, the
     * rationale dialog and the permission request; -1 in both means nothing is pending, and each
     * branch that ends the flow resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Direct reference to the bound cache service; when it is null, the context menu actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheBinding pendingCacheRequest;
    /**
     * The running cache sync, kept so startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * autoPlayIndex holds an AutoPlayTrack extra from the launching intent (-1 if absent);
     * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
     * Whichever of refreshAdapter or the playback connection first sees both a playlist and the
     * service consumes them.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * Contents of track info dialog 2, written by showTrackInfo and showTrackTags on the main
     * thread and read by onPrepareDialog; all of them are saved in onSaveInstanceState and read
     * back in onCreate so the dialog can be refilled after recreation.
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
     * Item whose info is being fetched while progress dialog 3 shows; onPrepareDialog starts the
     * lookup for it. When it comes back from the saved state, onCreate loads the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata lookup failed; isDifferentHtml checks against it
     * so a later request for the same stream shows the bare item instead of querying again.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Whether the playlist is loaded and expanded by Radio99419_PlaylistManager rather than built
     * from the resource arrays; it decides whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate sets the default from AccentColors; its label fills the share text when
     * nothing else is known.
     */
    int accentColor = -1;

    /**
     * Playback binding: on connect it records the service, refreshes the controls, reconciles the
     * activity's playlist with the service's own, and consumes any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // onStop stops the blink, so reconnecting to a service paused on this list starts it
            // again here.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();

                // A service with no tracks takes this list, with autostart turned off so it does
                // not begin playing on its own.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(svcList)) {
                    // An equivalent list already in the service replaces the activity's and the
                    // adapter's list, so both sides share one current index and state. A service
                    // holding a different, non-empty list is left as it is.
                    playlist = svcList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }

                // An explicit AutoPlayTrack index wins over the plain first-track autoplay. Both
                // flags are cleared so autoplay runs only once per launch, even if the service
                // reconnects.
                // As in refreshAdapter, autoplay starts only if the service is stopped or paused on
                // another list.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));

                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache binding: once connected, the service is set to its main cache file, this activity's
     * own cache file is merged in, and a sync brings the list's cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio99419_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and forgets any queued cache request; cacheService itself
            // keeps its reference.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time according to blinkVisible and then flips it, so
            // consecutive ticks alternate; nothing happens before the time view has been looked
            // up.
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
     * Ticks the elapsed time once a second while the service plays: each run reads the position,
     * shows it, and reposts itself only if isPlaying is still true, so a pause or stop ends the
     * loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // The seek bar field is set only by the Stopped broadcast handler and dropped again in
            // onStop; without it only the time text is updated.
            if (seekBar != null) {
                int p = audioService.getPosition();

                if (p != -1) {
                    seekBar.setProgress(p);
                    setTimeText(TimeFormatter.format(p));

                } else {
                    seekBar.setProgress(p);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                int p = audioService.getPosition();

                if (p != -1) {
                    setTimeText(TimeFormatter.format(p));

                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Below API 23 there is no WRITE_SETTINGS grant to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);

        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE rules it
     * out, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes that requestRingtonePermission passes to
     * requestPermissions; a grant maps the code to the RingtoneManager type and sets the pending
     * track. The pending pair is reset afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = 0;

                    switch (requestCode) {
                        case 1:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case 2:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case 3:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    setTrackAsRingtone(pendingPermissionTrack, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card makes setTrackAsRingtone show the
     * no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Code 50 comes back from the settings screen opened by requestWriteSettingsPermission. The
     * result code is not read and canWriteSettings is checked again; if the grant is now present,
     * the stored type and track move on to the storage permission step, otherwise the pending pair
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }

            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        // Transport buttons and the shuffle and repeat indicators. Play, pause and stop go through
        // service action intents and do nothing while audioService is null.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this list to the service and starts its play action at the list's
                    // current index, so after moving with prev or next while idle, play starts
                    // from the moved position.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", track);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this list, the service moves the track; otherwise
                    // only the local list's cursor moves and the rows are redrawn to show the new
                    // current item.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from
                // currentPlaylistMode, which prefers the saved preference.
                case R.id.indicator_shuffle:
                    if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));

                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist
                    // the mode reads as OFF, so a tap stores ONE_TRACK in the service and
                    // preferences.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    }
                    break;
            }
        }
    }

    /**
     * Menu items carry the track index as item id and the action as group id, matching what
     * onCreateItemContextMenu adds; for example group 4 with id 7 shares the item at index 7.
     * Handled groups return true, anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 is not a track index, so such items belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and opens progress dialog 3; onPrepareDialog then
        // starts the lookup for pendingTrackItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);

                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 pass their group number as the ringtone type code. With WRITE_SETTINGS
            // granted the flow goes straight to the storage permission step; otherwise the
            // settings screen is offered first and onActivityResult resumes it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // The share text comes from buildNowPlayingText; when that yields nothing, the
                // listening_to string is filled with the accent colour label.
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            String text = buildNowPlayingText(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Stream and cache, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent that is handed to the
                        // download. It carries the index, player type, list id, the manager's
                        // action prefix, the title when present, and a second PendingIntent that
                        // reloads the saved playlist file. Each PendingIntent gets its own request
                        // code from IdGenerator, since with flags 0 an existing PendingIntent with
                        // the same code and an equal intent would be reused instead of created.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                        if (list != null) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99419_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio99419_PlaylistManager.createLoadIntent(this,
                                "Radio99419_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound service takes the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            // The break skips the error toast below, which is reached only when
                            // autoplayIntent is null.
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Save as file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    // Saving works like the case above without autoplay: a direct download when
                    // bound, a DOWNLOAD intent with AUTOPLAY false when not.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }

                        cacheService.download(track.uri);
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; without it the selection is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track, as a row tap does.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds; autostart is turned off before the action intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // If the row is the service's current track, playback stops first. In both
                // branches the cache service records a size of 0 for the item's URI when it is
                // bound, and the rows are redrawn only when something changed, which in the
                // non-current case needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete temp file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        // Deleting goes through the bound cache service, or a DELETE intent to
                        // AudioCacheService when unbound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            break;
                        }

                        cacheService.deleteDownloadedFile(track.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before refreshAdapter can run, and saved state is
     * read before the playlist branch, which depends on showingTrackInfo, pendingTrackItem and the
     * saved expandable flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean handleFromNotification = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99419_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and gets this activity as click
        // listener; a missing button is skipped.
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean gettingTrackInfo = false;

        // On recreation the dialog contents, the pending lookup item, the title text and the
        // refresh flags come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack selects a track to start once the service is available; fromNotification
        // suppresses the plain first-track autoplay.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            handleFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain autoplay is asked for only on a first launch not opened from a notification, so a
        // recreated activity or a notification launch does not request track 0.
        autoPlayPending = savedInstanceState == null && !handleFromNotification;

        // Unless the playlist service is busy, an expandable list is loaded by the playlist service. A fixed
        // list is built here from the resource arrays and shown at once.
        if (!Radio99419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99419_track_types, R.array.Radio99419_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day max age for the saved list; with
                // the info dialog showing or a lookup pending, 0 is passed instead.
                long oneDayMs = 24 * 60 * 60 * 1000;
                loadPlaylistService(showingTrackInfo || gettingTrackInfo ? 0 : oneDayMs);

            } else {
                // The fixed list is built from the four resource arrays with the same key and id
                // that expandPlaylist uses, the current shuffle mode and repeat OFF, then shown
                // right away; refreshAdapter also runs autoplay if the service is already known.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio99419/radio_playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio99419_track_files, R.array.Radio99419_track_titles,
                        R.array.Radio99419_track_descriptions, R.array.Radio99419_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }

        } else {
            // While the playlist service is busy, expandability is recomputed only on a fresh start. On
            // recreation the saved flag is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99419_track_types, R.array.Radio99419_track_files);
            }

            // If the manager is expanding, the refresh spinner is shown now, or deferred until the
            // menu exists.
            if (Radio99419_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the text colour from the toolbar theme rather than from
        // a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown during a
     * lookup; any other id goes to the superclass, including 4, which showTrackInfoError shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            // Closing by OK or by cancelling clears showingTrackInfo, so
                            // onPrepareDialog and the saved state stop treating the dialog as
                            // open.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // "Getting track info..."
                ProgressDialog prog = new ProgressDialog(this);

                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling stops a running lookup with cancel(true), forgets its item, and
                // removes dialog 3 so it is created anew next time; with no task running, the
                // cancel does nothing extra.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    /**
     * The share item is shown as an action when room allows, or removed. The refresh item is kept
     * only when refreshNeeded; its reference lets showRefreshAction and hideRefreshAction expand
     * and collapse it, and a spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running lookup is cancelled and its item and the service reference are dropped before the
     * superclass finishes destruction.
     */
    @Override
    public void onDestroy(){
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu. Shuffle entries set the mode without a toast and leave handled false, so the
     * superclass also sees them; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // While the service is active, the share text is its now-playing title (unless that is
            // the no_track text) plus the current item's URI when shareable. Otherwise the list's
            // current item is described by buildNowPlayingText. An empty result falls back to
            // listening_to with the accent label.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    String name = AccentColors.getLabel(this, accentColor);

                    text = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent );
                break;

            // The scroll position is saved before the manager rebuilds the list; the expanded list
            // comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        // Saves the list scroll position and playback state each time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup that later replaces
     * it: showTrackInfo, showTrackTags or showTrackInfoError remove dialog 3 and show the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;

        switch (id) {
            case 2:
                // Track info
                if (!showingTrackInfo || trackInfoView == null) {
                    // The dialog is left as it is unless it is marked as showing and its view was
                    // built in onCreateDialog.
                    return;
                }

                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    String title = trackInfoTitle;

                    // A missing or empty title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    text.setText(title);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of artist, album, year, shoutcast and description shows its heading,
                // divider line and text together when the value is non-empty and hides all three
                // otherwise; a missing view is skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is posted so it runs after the view has laid out
                        // the new text.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                AudioItem item = pendingTrackItem;

                // Without an item there is nothing to look up; dialog 3 is removed from a posted
                // runnable, after this preparation returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                } else {
                    final AudioItem audioItem = item;

                    // Live streams are queried for stream metadata unless the URI is the one whose
                    // last lookup failed, in which case the bare item is shown.
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingTrackItem = item;

                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                    showTrackInfo(audioItem, trackInfo);
                                }

                                // No answer (the task gives the URL back) shows the item alone.
                                // Any other marks the URL as bad and shows the failure.
                                @Override
                                public void onError(String html) {
                                    if (html != null && html.equals(audioItem.uri)) {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    } else {
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfoError();
                                    }
                                }
                            };

                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);

                            pendingTask = streamTask;
                            // The task is stored in pendingTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }

                    } else {
                        // Files share one listener: an info result feeds showTrackInfo, a tag
                        // result showTrackTags, an error the failure dialog.
                        pendingTrackItem = item;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            // A file's lookup gives its tags, or fails.
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                showTrackTags(audioItem, artist, album, year);
                            }

                            @Override
                            public void onError(String html) {
                                showTrackInfoError();
                            }
                        };

                        // Bundled assets are opened as a file descriptor from the playlist's
                        // folder. If opening fails, the pending state is cleared and the bare item
                        // is shown instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);

                            pendingTask = assetTask;

                            try {
                                String url = item.uri;
                                String dir = playlist != null ? playlist.folder : null;

                                // For example a folder "audio" with URI "a.mp3" opens
                                // "audio/a.mp3", while a null or empty folder uses the URI alone.
                                if (dir != null && !"".equals(dir)) {
                                    url = dir + "/" + url;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other files are looked up by their URI with the remote task.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);

                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a manager-loaded list, after the activity comes back from being stopped, the ad is
     * refreshed; an EXPANDED status triggers a fresh expansion and a SAVED status reloads the file
     * with a one-day max age, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99419_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long oneDayMs = 24 * 60 * 60 * 1000;
                loadPlaylistService(oneDayMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise that key is absent and onCreate reads 0. The lookup item is
     * written only when one is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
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
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each start binds AudioService with a START intent and AudioCacheService, and registers the
     * three local receivers. Every step is guarded by its flag or field, so a second start without
     * a stop in between does not bind or register twice.
     */
    @Override
    public void onStart(){
        super.onStart();
        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.ixlevan.usaclassicrock.audio.action.START",
                            null, Radio99419.this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's return value marks the cache as bound at once; cacheConnection sets
            // the flag again when the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver gets state, now-playing text, position, track and error broadcasts.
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

        // The ringtone receiver gets the success and error broadcasts for setting a ringtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver gets the loaded, not loaded, saved, expanded and error broadcasts
        // of Radio99419_PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service already known; it returns at once while
        // audioService is still null.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart: the list is saved unless the manager is busy, the cache sync
        // is cancelled, the blink is stopped with the time left visible, both services are
        // unbound, the receivers are unregistered, and cached views are dropped so they are looked
        // up again.
        super.onStop();

        if (playlistExpandable && ! Radio99419_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (blinkController != null) {
            blinkController.stop();
        }

        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // An established binding, or one still in flight, is unbound, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // Nulling trackTitleView makes the next updateNowPlayingUi set the title afresh; the seek
        // bar is looked up again only on a Stopped broadcast.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint(){}

    @Override
    public final void onItemClick(int index){
        // Negative positions are ignored; the row index goes straight to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids are ContextMenu.NONE (0) plus 6 for info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share, each with the row index as item id, which onContextItemSelected decodes. An invalid
     * index leaves the menu empty; the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index){

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenu.NONE + 6, index, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(ContextMenu.NONE + 1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(ContextMenu.NONE + 2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ContextMenu.NONE + 3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(ContextMenu.NONE + 4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99419_activity_title);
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
        // The parent screens come from the activity_000_classes string array.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);

        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = sActivityHelper.isReachable(this, "material");

        return reachable;
    }

    @Override
    public void onDelayedAdLoad(){
        // Reloads the content ad when the superclass signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service's list is this activity's list. A state
         * change updates the title, buttons, blink, progress and time, then redraws the rows and
         * resyncs the cache; position, text and error broadcasts update only their views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                // The state travels as the enum name and is parsed back with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing sets the service's title, shows the pause button, stops any blink
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the controls from the service, which also starts the
                        // one-second progress loop.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink on the time text.
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar if needed, resets it and the time, shows
                        // the play button, and blanks the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows show per-track state, so they are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown through TimeFormatter; the
                    // seek bar moves only once it has been looked up.
                    int pos = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is replaced by a blank when the
                // service is stopped and the title does not already read no_track, so a stopped
                // player shows no track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                // An error message replaces the title; a missing message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Results from Radio99419_PlaylistManager. LOADED and EXPANDED both adopt the manager's
         * current list with the saved repeat and shuffle modes, pass it to syncServicePlaylist and
         * the adapter, and give it to the service when the service had no list or an equivalent
         * one. LOADED also saves the list and refreshes the controls and blink; EXPANDED hides the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old list, before playlist is replaced below.
                boolean playThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // REPEAT_MODE is stored as the enum name by setRepeatMode; OFF is the default.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = currentPlaylistMode();
                Playlist newList = Radio99419_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            if ("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list by expansion.
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = currentPlaylistMode();
                Playlist newList = Radio99419_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
                return;
            }

            if ("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING reacts, by hiding the refresh spinner; other statuses are
                // ignored.
                String statusString = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // When the service's list neither matches the activity's current list nor is the same as
        // the new one, the service is left untouched. Otherwise the new list's current index is
        // set to the track the service is on, taken from the old list's index or, if that index no
        // longer points at the service's current item, found by looking up the item and then its
        // URI in the new list.
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null) {
                Playlist.isDebugEnabled();

                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newList)) {
                        return;
                    }

                    // For example, if the service list's index is 2 but the service plays an item
                    // found at 5 in the new list, 5 is set; if neither lookup finds it, -1 fails
                    // isValidIndex and the index is left as it was.
                    int curIndex = svcList.getCurrentIndex();

                    if (curIndex == -1 ||
                            !AudioItem.areSame(svcList.getItem(curIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            curIndex = newList.indexOf(nowPlaying);

                            if (curIndex == -1) {
                                curIndex = newList.indexOf(nowPlaying.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(curIndex)) {
                        newList.setCurrentIndex(curIndex);
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * False while the cache service is null or the name is null or empty; otherwise the service
     * maps the name to a path and the file's presence decides.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * -1 means no swatch colour: the text colour is read from the toolbar_theme attribute, and if
     * that attribute does not resolve the previous colour stays. The accent is the theme's
     * secondary colour, defaulting to the text colour, and the play, pause, stop, title and time
     * views are tinted with the text colour.
     */
    private void applyToolbarTheme(int textColor) {
        int themeResId;
        if (textColor == -1) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }

        } else {
            toolbarThemeColor = textColor;
        }

        toolbarAccentColor = toolbarThemeColor;

        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary of -1 leaves the control background as it is. The text colour is passed on as
        // the control tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item as an action view if it exists; otherwise progressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean waitForMenu = true;

        if  (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        }

        progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the refresh item when present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        progressWhenReady = false;
    }

    /**
     * Takes a RingtoneManager type, not the 1 to 3 codes; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String typeLabel;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return typeLabel;
    }

    /**
     * Takes a ringtone type code 1 to 3 and a track index and stores them as pending. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog when the system says one
     * should be shown, using the type code as request code so onRequestPermissionsResult can map
     * it back. With the permission it sets the ringtone at once and clears the pending pair.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    // OK requests the permission with the stored type code as
                                    // request code; the negative button or any other button drops
                                    // the pending pair.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio99419.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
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
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(Radio99419.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // codes set nothing.
            switch (ringtoneType) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the pending pair and asks the user before opening the system's write settings screen
     * for this package with request code 50, which onActivityResult checks. The negative button,
     * any other button or dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent requestIntent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                    requestIntent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                                    startActivityForResult(requestIntent, 50);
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
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old the saved copy may be; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.action.LOAD",
                null, this, Radio99419_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99419_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Publishes a list built from the expander settings alone, with the same key and id as the
     * fixed list, as the manager's current list, then starts EXPAND with the four resource array
     * ids, the file name and a request to save afterwards. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99419_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio99419/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist newList = expander.build();

        Radio99419_PlaylistManager.setCurrentPlaylist(newList);

        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99419_track_files);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99419_track_titles);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99419_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99419_track_types);
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99419_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The SAVE intent names only the file; the list itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaclassicrock.Radio99419.PlaylistManager.action.SAVE",
                null, this, Radio99419_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99419_playlist.json");
        Radio99419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reuses one Toast, created on first use, and only updates its text, so a new message replaces
     * the one on screen; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Takes a RingtoneManager type. Checks in turn for mounted storage, a playlist, a valid index,
     * a non-stream item and, for the ringtone type, phone service, with a toast for each failure;
     * then SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeLabel = ringtoneTypeLabel(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent =
                            new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", track);
                    setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String typeLabel = ringtoneTypeLabel(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument;
     * dismissing goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Creates the adapter on first use, with this activity as the row click and context menu
     * listener, or points the existing one at the current list, then restores the scroll position.
     * If the service is known it consumes pending autoplay under the same rule as the connection
     * callback: only when the service is stopped, or paused on another list. Without the service
     * the flags stay for the connection to use.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio99419.this,
                    Radio99419.this,
                    Radio99419.this,
                    playlist,
                    R.layout.audio_list_row_radio99419);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! thisPlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;

            } else if (! autoPlayPending) {
                // Nothing was requested, so the flags stay as they are.
                return;
            } else {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! thisPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences localState = getPreferences(Context.MODE_PRIVATE);

        if (localState != null) {
            int listIndex = localState.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list and to the service's list, which can be different
     * objects, stores it with a synchronous commit, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcList = null;

        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list directly; the preference
     * is committed so PlaylistManagerReceiver reapplies it to lists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the local list's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode newMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;

            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();

            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Stores the first completely visible row (0 if no row is fully visible) and, when a list
     * exists, its playback state name and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences localState = getPreferences(Context.MODE_PRIVATE);

            if (localState != null) {
                SharedPreferences.Editor editor = localState.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and its list is the same as this activity's by isSameAs; the
     * receiver, the controls refresh and the button update all check this first.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return thisPlaylist;
    }

    /**
     * Records the text as statusText even when the title view cannot be found, so it is still
     * saved and compared later.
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

    /**
     * Moves the list's cursor, then, if the adapter has an item at the index and the service is
     * known, hands the list to the service and sends the play action for that index.
     * trackTitleView is nulled so updateNowPlayingUi sets the new title; if the service is not
     * bound yet, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it is on this list. The
     * title is set only when trackTitleView has been dropped (first use, playTrack, onStop), and a
     * playing service starts the progress loop one second later.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) {
            return;
        }

        if (! isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();

            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));

            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }

        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the time view up lazily; the blink and progress code use the same field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while this playlist is the one playing.
        boolean finalPlaying = playing && isPlayingThisPlaylist();

        // For example, playing true while the service holds another list gives false, so play
        // shows and pause hides.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (finalPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (finalPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String analyticsEventName(){
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        // cancel(true) also interrupts the worker, whose loops stop at the next isCancelled check;
        // activity is set before execute so the task can read its fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Activity whose fields the task reads; set by startCacheSync before execute.
         */
        Radio99419 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The background result is a Boolean saying whether any cache state changed; the rows are
         * redrawn only then, and not after cancellation.
         */
        @Override
        protected final void onPostExecute(Object resultVal) {
            boolean changed = resultVal != null && ((Boolean)resultVal).booleanValue();

            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * This runs on a worker thread. The activity's playlist and audio service are taken once
         * at the start, so a list replaced or a service cleared on the main thread is not seen.
         * Each loop also checks isCancelled, so onStop's cancel(true) ends the scan between items.
         */
        @Override
        protected final Object doInBackground(Object... params){
            // For each track with a cache entry: a persistent entry loses persistence when keeping
            // is off or its file is gone; a DOWNLOADED entry becomes persistent if its file
            // exists, else NONE; with auto-download on, a QUEUED downloadable non-stream item is
            // downloaded; PLAYING or STREAMING on any track but the service's current one becomes
            // STOPPED.
            boolean scheduleUpdate = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;

            if (list != null && activity.cacheService != null) {
                boolean storageAccessible = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean downloadAllowed = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean thisPlaylist = list.isSameAs(audioService.getPlaylist());
                    // On another list the current track is AudioItem.empty(), so no row counts as
                    // selected.
                    AudioItem currentTrack = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();

                    for (int index = 0; index < trackCount && ! isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean selected = audioItem.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);

                            if (item.persistent) {
                                if (!(storageAccessible && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setItemPersistent(url, false);
                                    scheduleUpdate = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAccessible && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setItemPersistent(url, true);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                scheduleUpdate = true;
                            }

                            CacheItem.CacheState cacheState = item.state;

                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }

                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (! thisPlaylist || ! selected) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    scheduleUpdate = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays, or PAUSED while paused, whether or not it had a cache entry.
                        if (thisPlaylist && selected) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                scheduleUpdate = true;

                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                scheduleUpdate = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; no play states are touched.
                    int trackCount = list.size();

                    for (int index = 0; index < trackCount && ! isCancelled(); index++) {
                        AudioItem audioItem = list.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);

                            if (item.persistent) {
                                if (!(storageAccessible && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setItemPersistent(url, false);
                                    scheduleUpdate = true;
                                }

                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAccessible && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setItemPersistent(url, true);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                scheduleUpdate = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(scheduleUpdate);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null counts as not different.
     */
    private boolean isDifferentHtml(String url) {
        boolean different = url != null && !url.equals(lastBadHtml);

        return different;
    }

    /**
     * Clears the pending lookup at once, then on the main thread swaps dialog 3 for dialog 2. Null
     * or the empty TrackInfo2 (compared by identity) gives the item title alone; real info appends
     * the song title after a blank line and builds the status, listener, peak, maximum and bitrate
     * lines. Artist, album and year are cleared, the description comes from the item and the
     * scroll resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String stream;

                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        stream = "";

                    } else {
                        String NL = System.getProperty("line.separator");

                        // For example, item title "T" and song "S" give "T", two line separators,
                        // then "S"; an empty song title leaves "T".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + trackInfo.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online, zero as offline.
                        String status = trackInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        stream = status + NL +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = stream;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    // A file's tags: the item's title and description with its artist, album and year.
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year) {
        // As in showTrackInfo, pending state is cleared before the post and dialog 3 gives way to
        // dialog 2 on the main thread; the stream section is left empty.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The lookup failed: the progress dialog gives way to the failure message, dialog 4.
    private void showTrackInfoError() {
        // Pending state is cleared before posting, so a later cancel of dialog 3 finds no task to
        // stop.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showDialog(4);
                }
            });
        }
    }

    /**
     * Builds the listening_to sentence for sharing, or "" when there is nothing to say. Without a
     * title the URI alone is used; with one, any non-empty artist, album and year follow in
     * parentheses, then the URI if the item is shareable.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            boolean artistFound;
            boolean albumFound;
            boolean yearFound;
            String localTitle = audioItem.title;

            if (localTitle == null || localTitle.length() <= 0) {
                String urlString = audioItem.uri;

                if (urlString != null && urlString.length() > 0) {
                    title = audioItem.uri;
                }

            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                artistFound = artist != null && artist.length() > 0;
                albumFound = album != null && album.length() > 0;
                yearFound = year != null && year.length() > 0;
                // Examples: title T with artist A and year Y gives "T (A, Y)"; album B alone gives
                // "T (B)"; album B with year Y gives "T (B, Y)"; none of the three gives "T".
                if (artistFound || albumFound || yearFound) {
                    title = localTitle + " (";

                    if (artistFound) {
                        title = title + artist;

                        if (albumFound) {
                            title = title + ", " + album;
                        }

                        if (yearFound) {
                            title = title + ", " + year;
                        }
                    } else if (!albumFound) {
                        if (yearFound) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;

                        if (yearFound) {
                            title = title + ", " + year;
                        }
                    }

                    title = title + ")";
                } else {
                    title = localTitle;
                }

                // A shareable item adds its URI after a space, for example "T (A)", a space, then
                // the URI.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
            }
        }

        // An empty result stays empty so the callers can substitute their accent-label fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
}
