/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * start intents. A second bound service, AudioCacheService, keeps per-track download records,
 * which CacheSyncTask checks off the main thread against files on disk and the service's current
 * playback. Loading, expanding and saving the playlist go through Radio99448_PlaylistManager,
 * which reports back by local broadcast, as does the audio service for state, position and title.
 * Both bindings and all three receivers are set up in onStart and released in onStop.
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

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for playlist rows. refreshPlaylistView hands this activity to PlaylistAdapter for all
 * three roles, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio99448 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the first two itself and passes any
     * other id to the base class through its default branch. onPrepareDialog refills the info
     * dialog and starts a lookup for the progress dialog each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /** The error dialog, built by AndromoActivity. */
    private static final int DIALOG_TRACK_INFO_ERROR = 4;
    /**
     * These request codes also serve as the permission type stored in pendingPermissionType.
     * requestStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to the
     * RingtoneManager ringtone, notification and alarm types. 50 is the separate code for the
     * write-settings page, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_PERMISSION_SETTINGS = 50;
    /**
     * Context-menu group ids read back in onContextItemSelected. Each entry's item id is the row
     * position, so the group chooses the action and the id chooses the track.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups. The other groups are still handled if an entry carrying them is selected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ADD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_KEEP_ORDER = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Assigned to audioService.playerType and sent as the player-type extra whenever this screen
     * hands its playlist to the service or asks it to play.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * Maximum playlist age passed to loadPlaylist: 86400000 ms, or 24 hours. onCreate passes 0
     * instead while a track info dialog is showing or a lookup is pending. onRestart always passes
     * this value.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    private static final String PLAYLIST_FILENAME = "Radio99448_playlist.json";
    /**
     * Named preferences file that holds the shuffle and repeat modes. List position, player state
     * and current track go to getPreferences instead (see saveListState), so the two sets live in
     * different files and must be read from the matching one.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaclassicrock.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, which keeps the track info dialog, the status text and the refresh-action flags across
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_NAME = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extras read in onCreate: a track index to play once the service and playlist
     * are ready, and a flag that blocks playing the first track on start when the screen was
     * opened from the notification.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate from AccentColors.getDefault while still -1. It is also passed to
     * AccentColors.getLabel to build a fallback share text when neither the service nor the item
     * gives any.
     */
    int defaultArtResId = -1;
    private int gradientStartColor;
    /**
     * These hold the action and playlist position while a permission dialog or the settings page
     * is open, so the callbacks can resume that action. -1 means nothing is pending. Both are
     * reset to -1 once the request is settled, whether it was granted, denied or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the text shown
     * instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Only starting values. applyToolbarTheme overwrites both, first from onCreate and again when
     * the toolbar swatch is ready.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * Walks the playlist on a background thread and corrects each track's cache record. Persistent
     * and downloaded flags are checked against files on disk, queued items are downloaded when
     * auto download is on, and playing or streaming marks are moved onto the service's current
     * track. It returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute. The task reads the activity's playlist, services
         * and trackList through it.
         */
        Radio99448 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Taken once, so a playlist swapped or a service cleared on the main thread while
            // this runs does not change the list being walked.
            final Playlist playlist = owner.playlist;
            final AudioService audioService = owner.audioService;
            // Nothing runs until the cache service has connected. The cache connection calls
            // startCacheSync again once it has.
            if (playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a setting changed during a run takes
                // effect on the next one.
                boolean canPlayCachedFiles = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean canDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                // With an audio service, playback marks are corrected as well. Without one, only
                // the file checks in the else branch run.
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, isThisPlaylist is false, so the
                    // check further down turns every playing or streaming mark in this list to
                    // STOPPED, whatever isCurrItem says.
                    AudioItem currItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each item, so a run replaced by startCacheSync
                    // or cancelled in onStop stops between items. Changes already made stay.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrItem = item.isSameAs(currItem);
                        if (owner.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A persistent record stays persistent only while keeping cached files
                            // is enabled and its file still exists. Otherwise the flag is cleared.
                            // Example: with keep-cached turned off, canLoadFile is false for every
                            // record, so each persistent record in this list is unmarked.
                            if (cacheItem.persistent) {
                                boolean canLoadFile = canPlayCachedFiles &&
                                        owner.cachedFileExists(cacheItem.fileName);
                                if (!canLoadFile) {
                                    owner.audioCacheService.setItemPersistent(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canLoadFile = canPlayCachedFiles &&
                                        owner.cachedFileExists(cacheItem.fileName);
                                if (canLoadFile) {
                                    owner.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // status comes from the cacheItem fetched at the top of this item,
                            // before the changes just above.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded only with auto download on, and never
                            // for live streams or items not marked downloadable. Starting a
                            // download does not set updated, so the list is not redrawn for it
                            // here.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark on anything other than the service's
                                // current track of this playlist is stale and becomes STOPPED.
                                if (!isThisPlaylist || !isCurrItem) {
                                    owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's mark is rewritten from the service's live state on
                        // every run, even when it already matches, so updated is true whenever
                        // that track is playing or paused. A stopped service leaves the mark as
                        // set above.
                        if (isThisPlaylist && isCurrItem) {
                            if (audioService.isPlaying()) {
                                // Streaming and playing from a file get different marks, both
                                // taken from the service's own report.
                                if (audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run and playback marks are
                    // left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.persistent) {
                                boolean canLoadFile = canPlayCachedFiles &&
                                        owner.cachedFileExists(cacheItem.fileName);
                                if (!canLoadFile) {
                                    owner.audioCacheService.setItemPersistent(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canLoadFile = canPlayCachedFiles &&
                                        owner.cachedFileExists(cacheItem.fileName);
                                if (canLoadFile) {
                                    owner.audioCacheService.setItemPersistent(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A full redraw happens only when the run finished, something changed and the list
            // view exists. A cancelled run skips it because its replacement redraws.
            if (!isCancelled() && updated && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted. While it is null,
     * showRefreshAction sets startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreate sets it to true for an expandable playlist.
     * It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It controls saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The service reference taken from the binder. It is null until the first onServiceConnected
     * and again after onDestroy. It is not cleared on disconnect or in onStop, and most controls
     * do nothing while it is null.
     */
    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The null checks on audioService below also cover a null result from
            // serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so title and time appear even if no playlist is
            // ready yet.
            syncPlaybackUi();
            // onStop stops the blinker, so a service found paused on this playlist makes the time
            // text blink again here.
            if (audioService != null && Radio99448.this.isPlayingThisPlaylist() && audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as this one,
                // the screen adopts the service's object, so both share one current index and
                // playback state. A different non-empty playlist is left playing untouched. A
                // missing or empty service playlist is replaced by this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }
                // Auto play is allowed when the service is stopped, or paused on another playlist.
                // It never interrupts playback, or a pause on this playlist. Example: with the
                // service paused on this playlist the result is false, so autoPlayIndex is cleared
                // without playing.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit index from the launch intent wins over the play-on-start flag. Both
                // are cleared after one attempt, so a later rebind in onStart does not play again.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. It
     * controls the unbind in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheBinding cacheServiceHandle;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Both file calls are made before startCacheSync, so the first sync works on the
            // records they set up.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99448_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };
    private boolean serviceBound = false;
    /**
     * True for a fresh launch that did not come from the notification. It is used up by whichever
     * of onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    /**
     * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
     * binding twice and lets onStop unbind a binding that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * The playlist on screen. It is replaced by loaded or expanded playlists, and in
     * onServiceConnected by the service's own object when both are the same playlist.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick. A tick shows the time text when it is true and hides it when it
     * is false, and then flips it.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. Track
     * info callbacks from background tasks go through it before touching dialogs or fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Blinks the elapsed-time text while playback is paused. It starts on a Paused state and stops
     * on any other state or in onStop, and each stop sets the text back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position, then posts itself again 1000
     * ms later only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00. The next post goes through seekBar when it exists, and through
     * timeCurrentView otherwise.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private TextView timeCurrentView;
    /**
     * Text shown by the track info dialog. It is filled by showTrackInfo or the lookup callbacks,
     * applied in onPrepareDialog, and saved across recreation, so a reopened dialog shows the same
     * content and scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null while the progress dialog is up, and
     * it is saved so a recreated activity knows a lookup was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose lookup gave a bad response. A background callback
     * writes it and the main thread reads it, which is why it is volatile. A stream equal to it
     * gets no new request.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * A track index from the launch intent, or -1. It is used once by onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayIndex = -1;
    
    /**
     * Checks mounted storage, a playlist, a valid item, that the item is not a live stream, and a
     * phone radio for the ringtone type, in that order. Each failure ends with a toast. Only then
     * is SetRingtoneService started with the item, the folder and the type. Its outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives null and the could-not-get-item toast, instead of an
                // exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio99448.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony can still set notification and alarm sounds. Only
                    // the ringtone type is refused on them.
                    boolean hasPhone = hasTelephony();
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio99448.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio99448.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Radio99448.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio99448.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio99448.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action first, so the permission callbacks can resume it. If storage
     * permission is already granted, the action runs at once and the pending values are cleared.
     * Otherwise the system request uses the type as its request code, shown after an explanation
     * dialog when the platform asks for one.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        int granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted == PackageManager.PERMISSION_GRANTED) {
            // type is a request code from 1 to 3 here and is mapped to a RingtoneManager type. Any
            // other value runs nothing but still clears the pending values.
            switch (type) {
                case REQUEST_CODE_PERMISSION_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        } else {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingPermissionType at the moment of
                            // the click. onRequestPermissionsResult then matches it against the
                            // three codes.
                            ActivityCompat.requestPermissions(Radio99448.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;
                        // The cancel button and any other button both drop the pending action, the
                        // same as dismissing the dialog.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Asks Radio99448_PlaylistManager to load the saved playlist file, passing the maximum age.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads to requestPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.LOAD", null,
                Radio99448.this, Radio99448_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from task callbacks as well as the main thread. The task state is cleared at once,
     * and everything that touches dialogs is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String trackInfoText;
                    // An info object equal by reference to TrackInfo2.empty() is treated like
                    // null: only the item title and description are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song". An empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder trackInfoBuilder = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online. Each
                        // statistic goes on its own line in a fixed order: status, current and
                        // unique listeners, peak, maximum, bitrate.
                        String statusString = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoBuilder.append(statusString);
                        trackInfoBuilder.append(lineSep);
                        String currentListenersString = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoBuilder.append(currentListenersString);
                        trackInfoBuilder.append(lineSep);
                        String peakListenersString = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoBuilder.append(peakListenersString);
                        trackInfoBuilder.append(lineSep);
                        String maxListenersString = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoBuilder.append(maxListenersString);
                        trackInfoBuilder.append(lineSep);
                        String bitrateString = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoBuilder.append(bitrateString);
                        trackInfoText = trackInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }
                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not show up for a stream.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. With title "Song", artist "A" and year "1979" the inner text is "Song
     * (A, 1979)". A shareable URL is then added after a space. Without a title, only the URL is
     * used. A non-empty result is wrapped in the listening_to string; an empty string is returned
     * when the item is null or has neither title nor URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder nowPlayingTextBuilder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTextBuilder.append(title);
                    nowPlayingTextBuilder.append(" (");
                    if (hasArtist) {
                        nowPlayingTextBuilder.append(artist);
                        if (hasAlbum) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(album);
                            if (hasYear) {
                                nowPlayingTextBuilder.append(", ");
                                nowPlayingTextBuilder.append(year);
                            }
                        } else if (hasYear) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(year);
                        }
                    } else if (hasAlbum) {
                        nowPlayingTextBuilder.append(album);
                        if (hasYear) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(year);
                        }
                    } else if (hasYear) {
                        nowPlayingTextBuilder.append(year);
                    }
                    nowPlayingTextBuilder.append(")");
                } else {
                    nowPlayingTextBuilder.append(title);
                }
                // The uri is added only for shareable items in this titled branch. The untitled
                // branch below uses the uri whether the item is shareable or not.
                if (item.isShareable()) {
                    if (nowPlayingTextBuilder.length() > 0) {
                        nowPlayingTextBuilder.append(" ");
                    }
                    nowPlayingTextBuilder.append(item.uri);
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingTextBuilder.append(item.uri);
                }
            }
        }
        if (nowPlayingTextBuilder.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, nowPlayingTextBuilder.toString());
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. The cancel listener
     * covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise the service turns the
     * name into a path, which is checked on disk. CacheSyncTask calls this on its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over without changing its
            // index or state.
            if (currentServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // While the service's playlist still matches the current screen playlist, the new
                // playlist's index is left alone. When it does not match, it must at least be the
                // same playlist as the new one, or the service is not touched at all.
                if (!currentServicePlaylist.matches(playlist)) {
                    if (!currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int savedPlaylistIndex = currentServicePlaylist.getCurrentIndex();
                    // The saved index is trusted only when it points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. Example: index 3 holding another item, with the
                    // current item found at 5, gives 5.
                    if (savedPlaylistIndex == -1 || !AudioItem.areSame(
                            currentServicePlaylist.getItem(savedPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            savedPlaylistIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (savedPlaylistIndex == -1) {
                                savedPlaylistIndex = newPlaylist.indexOf(serviceAudioItem.uri);
                            }
                        } else {
                            savedPlaylistIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, so the new playlist keeps
                    // its own selection.
                    if (newPlaylist.isValidIndex(savedPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(savedPlaylistIndex);
                    }
                }
                // The service's playback state is copied, so the new playlist reports what the
                // service is already doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position
        // plays that track.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected uses to find the
        // track again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item at a valid index gets the generic header and no track info entry, but
            // the remaining entries are still added.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since setRingtoneFromItem would refuse
            // the ringtone type without one.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Used when the system write-settings permission is missing. On OK it opens that settings page
     * with request code 50. onActivityResult then checks the permission again and continues
     * through requestStoragePermission with the stored type and index.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data uri limits the settings page to this app's own entry.
                    intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                    startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * -1 means no swatch color. The text color then comes from the toolbar theme if there is one,
     * and otherwise stays as it was. The play, pause and stop icons are tinted with SRC_IN, so
     * each keeps only its shape, filled with textColor.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = swatchColor;
        }
        // secondaryTextColor falls back to textColor when there is no toolbar theme. Otherwise it
        // is derived from the theme and textColor.
        secondaryTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // handle custom visibility for share menu options
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only here, so a refresh requested earlier, shown by
        // startProgressWhenReady, is replayed once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction fall back to the pending flag. Without
            // needRefreshAction that flag is never replayed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99448_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * isPlaying counts only when the service holds this playlist, so playback from another screen
     * shows the play button here. Exactly one of play and pause is visible at a time. The button
     * views are looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * Sources are tried in this order: the saved preference, the screen playlist, the service,
     * then SEQUENTIAL. ShuffleMode.valueOf throws for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode newPlaylistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            newPlaylistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (newPlaylistMode == null) {
            if (playlist != null) {
                newPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newPlaylistMode = audioService.getShuffleMode();
            } else {
                newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newPlaylistMode;
    }

    /**
     * Applies the mode to both the screen playlist and the service's playlist, which may be the
     * same object. It is then stored with a synchronous commit, so getPlaylistMode reads it back
     * at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newPlaylistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newPlaylistMode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so they show no toast. The shuffle indicator button passes a
        // message.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Unlike the shuffle mode, repeat goes through the service's own setter rather than being
     * written on the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * True for a non-null uri that differs from the last one that gave a bad response. A null uri
     * never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * The adapter is created once, with this activity as item-click and context-menu listener.
     * Later calls only swap its playlist. Each call also scrolls back to the saved row.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio99448));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Uses the same auto play rules as onServiceConnected. This path covers a playlist that
        // arrives after the service is already bound.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (canAutoPlay) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (canAutoPlay) {
                    playTrack(0);
                }
            } else {
                // With neither request, autoPlayOnStart is already false, and the return skips the
                // shared reset below.
                return;
            }
            // Reached from both branches, so an explicit index also clears the play-on-start flag.
            autoPlayOnStart = false;
        }
    }

    /**
     * Builds a new playlist description with the saved shuffle mode and repeat off, and stores it
     * as the manager's current playlist. It then asks the manager to fill it from the track
     * resource arrays and save it afterwards. The refresh animation starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99448_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio99448/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99448_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99448_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99448_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99448_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99448_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True when the service is bound and holds the same playlist as the screen, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are valid. Any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime check for writing settings, so it counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having a phone unless a telephony manager exists and reports PHONE_TYPE_NONE,
        // so a missing manager counts as having one.
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Checks if external storage (SD card) is available for read and write operations. */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the screen playlist to the service and starts at the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio99448.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio99448.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio99448.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they only move the screen playlist's selection and redraw the list, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio99448.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99448.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio99448.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99448.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switches between the two shuffle modes based on the saved mode, not on the
                // playlist object's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            Radio99448.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            Radio99448.this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            Radio99448.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            Radio99448.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            Radio99448.this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            // The toast is created once with empty text, and later calls only change its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange. The progress loop is started
     * only while playing, and the play and pause buttons follow the service state.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void saveListState() {
        if (trackLayoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible. It is written to the
            // activity's own preferences with the playlist's state and current index.
            int firstVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    /**
     * Expands the refresh item as a progress indicator when it exists. Otherwise it records that
     * the indicator should start once the menu is built.
     */
    private void showRefreshAction() {
        boolean needStartWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needStartWhenReady = true;
        }
        startProgressWhenReady = needStartWhenReady;
    }
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * The manager receives the playlist through the static setCurrentPlaylist, which is set just
     * before the save intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.action.SAVE", null,
                Radio99448.this, Radio99448_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio99448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the index in the screen playlist, then takes the item from the adapter. A null item
     * or a missing service ends here, with only the selection changed. Otherwise the service gets
     * the playlist and a play intent for the index. If the service is not yet bound, the same
     * intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
           item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = RADIO_PLAYER_TYPE;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Radio99448.this, audioService.getClass());
        intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the view makes the next syncPlaybackUi fetch the now-playing text again.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio99448_activity_title);
        
        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        if (defaultArtResId == -1) {
            defaultArtResId = AccentColors.getDefault(this);
        }

        // State is restored before the playlist is loaded, because a showing or pending info
        // dialog changes the max age passed to loadPlaylist.
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_NAME);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_NAME);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Don't auto play when restoring a previous state or when opened from the notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and arrives by broadcast, while a plain one is built at once from the resource
        // arrays. When a load is already running, its broadcast will deliver the playlist, so only
        // the flags and the refresh animation are set.
        if (!Radio99448_PlaylistManager.isLoading(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio99448_track_types,
                    R.array.Radio99448_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                long maxAge;
                // With an info dialog showing or a lookup pending, 0 is passed as the maximum age
                // instead of 24 hours.
                boolean needNewPlaylist = !(showingTrackInfo || isGettingTrackInfo);
                if (needNewPlaylist) {
                    maxAge = PLAYLIST_MAX_AGE_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio99448/radio_playlist_30";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio99448_track_files,
                        R.array.Radio99448_track_titles,
                        R.array.Radio99448_track_descriptions, R.array.Radio99448_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99448_track_types,
                        R.array.Radio99448_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99448_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet. onToolbarSwatchReady applies the real colors later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_NAME, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing. When it is absent,
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_NAME, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_NAME, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_NAME, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_NAME, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset. Both OK and cancel clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and drops the pending item, so
                // a later recreation does not treat the lookup as pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the playlist manager's results on the main thread. It is registered only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Precedence: the service being null, or holding a non-null playlist that is a
                // different one, leaves the service alone. A service that holds no playlist yet
                // still receives this one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A freshly loaded playlist takes the saved repeat setting and the shuffle mode
                // from getPlaylistMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio99448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist runs first and may already have given the service the
                    // new playlist. updateService was worked out before playlist was replaced, so
                    // it compared the service against the old screen playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // A loaded playlist is saved right away. An expanded one is not saved here,
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, a new one is built from the
                // resources.
                requestPlaylistExpand();
            } else if ("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio99448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // The refresh animation ends whether or not a playlist came with the broadcast.
                hideRefreshAction();
            } else if ("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a name that is not one of its constants.
                    // Only ERROR_EXPANDING changes anything here.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback from
            // another screen does not touch this UI.
            if (!Radio99448.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // The title is cleared on stop unless it already shows the no_track text, which is
                // kept.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // Shows the now-playing text and the pause button before audio starts, with the
                // time at 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // syncPlaybackUi restarts the progress loop, which stopped posting itself when
                // playback stopped or paused.
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts the time-text blink. Every other state stops it and leaves the
                // text visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The list is redrawn on every state change, and a cache sync follows so the rows
                // match the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else {
                if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else {
                    if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String titleText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. While stopped, any other text becomes empty
                        // unless the title already shows no_track.
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.no_track);
                        } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                        setTrackTitle(titleText);
                    } else {
                        if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                            // Track changes are handled through the state broadcasts.
                        } else {
                            if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                                String errorString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                                if (errorString != null) {
                                    // Errors are shown in the title area in place of the track
                                    // text.
                                    setTrackTitle(errorString);
                                }
                            }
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
     * Runs on every showDialog, so the info dialog is refilled from the fields each time and the
     * progress dialog starts a new lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, divider and text only when its text is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scrollView;

                TextView trackInfoTitleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting it, and only
                        // when there is a description to scroll.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
            // Live streams are queried for stream statistics. Other items have their tags read
            // from an asset file or from the remote uri.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    // A stream that last gave a bad response is not queried again until some other
                    // stream fails.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {

                            @Override
                            public final void onComplete(String artist, String album, String year, String html) {
                                // The html is parsed into statistics that showTrackInfo formats.
                                // The artist, album and year arguments are not used for streams.
                                showTrackInfo(item, TrackInfo2.parse(html));
                            }

                            // The task gives the stream's own url back when no answer came.
                            @Override
                            public final void onError(String html) {
                                // Any other html, including null, counts as a bad response and is
                                // remembered in lastBadHtml. The stream's own uri goes to
                                // onException, which leaves lastBadHtml unchanged.
                                if (html == null || !html.equals(item.uri)) {
                                    onBadResponse(item.uri, html);
                                } else {
                                    onException(null, item.uri, html);
                                }
                            }

                            public final void onBadResponse(final String url, final String html) {
                                // lastBadHtml is written on the calling thread before the post to
                                // the main thread.
                                lastBadHtml = url;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            pendingTrackItem = null;
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showDialog(DIALOG_TRACK_INFO_ERROR);
                                        }
                                    });
                                }
                            }

                            public final void onException(final Exception e, final String url,
                                    final String html) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            pendingTrackItem = null;
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showDialog(DIALOG_TRACK_INFO_ERROR);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is kept in trackInfoTask, so cancelling the progress dialog can
                        // stop it.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        // Skip the request for a stream that last gave a bad response.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {

                        // The task reads no title tag, so the item's title is shown.
                        @Override
                        public final void onComplete(String artist, String album, String year, String html) {
                            onTrackInfo(null, artist, album, year);
                        }

                        @Override
                        public final void onError(String html) {
                            onException(null, item.uri);
                        }

                        public final void onTrackInfo(final String title, final String artist,
                                final String album, final String year) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // On success the task and pending item are cleared before
                                        // the info dialog opens, so a recreation does not start
                                        // the lookup again.
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public final void onException(final Exception e, final String url) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showDialog(DIALOG_TRACK_INFO_ERROR);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as a file descriptor resolved against the playlist folder.
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                        // This leaves the switch, so the remote task below is not started for
                        // assets.
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            } else {
                // No item to look up, so just close the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // id is the row position set by onCreateItemContextMenu. -1 goes straight to the base
        // class. Every group below returns true even when its action could not be carried out.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem = null;

        boolean success = false;
        switch (item.getGroupId()) {
        // The sound groups first need write-settings permission. With it, the flow goes on to the
        // storage permission. Without it, the settings page is offered and the flow continues in
        // onActivityResult.
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_PERMISSION_RINGTONE, id);
                } else {
                    requestWriteSettings(REQUEST_CODE_PERMISSION_RINGTONE, id);
                }
            }
            success = true;
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, id);
                } else {
                    requestWriteSettings(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, id);
                }
            }
            success = true;
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, id);
                } else {
                    requestWriteSettings(REQUEST_CODE_PERMISSION_ALARM_SOUND, id);
                }
            }
            success = true;
            break;
        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent sharingIntent = null;

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // The default label fills in when buildNowPlayingText gives empty text for
                        // the item.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    AccentColors.getLabel(this, defaultArtResId));
                        }

                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(Radio99448.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio99448.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            success = true;
            break;
        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_KEEP_ORDER:
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;
        case MENU_GROUP_PAUSE:
            // Pause and stop are sent only when the row is the service's current track in this
            // playlist. Other rows are ignored.
            if (audioService != null && playlist != null
                    && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio99448.this, audioService.getClass());
                startService(intent);
            }
            success = true;
            break;
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                    && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Radio99448.this, audioService.getClass());
                startService(intent);
            }
            success = true;
            break;
        case MENU_GROUP_RESET:
            if (audioService != null && playlist != null) {
                boolean needNotify = false;
                // For the current row, reset stops playback directly and then sets the cached size
                // to 0. For other rows only the size is reset, and only with a bound cache
                // service.
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                if (isCurrentTrack) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }
                    needNotify = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        needNotify = true;
                    }
                }
                if (needNotify) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            success = true;
            break;
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    // The lookup starts by showing the progress dialog. onPrepareDialog then reads
                    // pendingTrackItem and runs the task.
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            success = true;
            break;
        case MENU_GROUP_CACHE_ADD:
            if (playlist != null) {
                selectedItem = playlist.getItem(id);
                if (selectedItem != null && selectedItem.isDownloadable()) {
                    if (!selectedItem.type.isLiveStream()) {
                        Intent intent = null;
                        // Without a bound cache service, the download request goes out as a start
                        // intent instead of a direct call.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
            }
            success = true;
            break;
        case MENU_GROUP_CACHE_PLAY:
            if (playlist != null) {
                selectedItem = playlist.getItem(id);
                if (selectedItem != null && selectedItem.isDownloadable()) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Builds a play intent for the track and wraps it in a PendingIntent for
                        // the cache service, which receives it with the download request. A second
                        // PendingIntent, which loads this playlist file, travels inside the play
                        // intent. New ids from IdGenerator keep each PendingIntent from matching
                        // an earlier one, which the platform would otherwise return with its old
                        // extras.
                        int uniqueId = IdGenerator.next();
                        Playlist currPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent receiverIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null,
                                this, AudioService.class);
                        receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", id);
                        receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

                        if (currPlaylist != null) {
                            receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID",
                                    currPlaylist.id);
                        }

                        receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99448_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio99448_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadRequestCode, loadIntent, 0);
                        receiverIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId,
                                receiverIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio99448.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            success = true;
            break;
        case MENU_GROUP_CACHE_CANCEL:
            if (playlist != null) {
                // Cancelling needs a bound cache service. There is no start-intent fallback here.
                if (audioCacheService != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            success = true;
            break;
        case MENU_GROUP_CACHE_DELETE:
            if (playlist != null) {
                selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    Intent intent = null;
                    // Deleting falls back to a start intent when the cache service is not bound,
                    // the same as the download case.
                    if (audioCacheService == null) {
                        intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                    } else {
                        audioCacheService.deleteDownloadedFile(selectedItem.uri);
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                }
            }
            success = true;
            break;
        default:
            success = super.onContextItemSelected(item);
            break;
        }

        return success;
    }

    @Override
    protected void onToolbarSwatchReady(int gradientSwatchColor, int textSwatchColor) {
        // A -1 gradient color leaves the controls' background unchanged. The text swatch is
        // applied either way, and -1 falls back to the theme color.
        if (gradientSwatchColor != -1) {
            gradientStartColor = gradientSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(gradientStartColor);
            }
        }
        
        applyToolbarTheme(textSwatchColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START action intent. bindRequested stops a second bind while the first
        // is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored at once, so onStop unbinds even if the connection has not
            // arrived yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are created and registered only when absent. onStop unregisters them and sets
        // them to null, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter
                    .addAction("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter
                    .addAction("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlevan.usaclassicrock.Radio99448.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // audioService keeps its reference through onStop, so the controls are refreshed from it
        // before the new binding connects.
        syncPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed from the manager's
        // saved status. EXPANDED expands again, SAVED reloads with the 24-hour maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page. If the permission was granted, the stored action
        // continues to the storage-permission step; if not, it is dropped. Other request codes go
        // only to the base class.
        if (requestCode == REQUEST_CODE_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after
        // recreation.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending index is used as the playlist position. Pending values are cleared whatever
        // the outcome, including a denial.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running.
        if (playlistExpandable && !Radio99448_PlaylistManager.isSaving(this)) {
                savePlaylist();
        }
        // A running sync is cancelled between items, and the next one starts when the cache
        // service connects again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blinker is started again from onServiceConnected after the next bind if still
        // paused.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // This also covers a bind still pending, since bindRequested is set as soon as bindService
        // is called.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // The views are cleared so they are looked up again after a restart. A null trackTitleView
        // also makes syncPlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the service reference dropped before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private CacheSyncTask cacheSyncTask;

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Each run needs a new task, because an AsyncTask can run only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // With an active service, the share text comes from its now-playing text and
                // current item. Otherwise it comes from the playlist's selected item through
                // buildNowPlayingText.
                if (audioService != null && audioService.isActive()) {
                    // Share the title of the current track, if there is one.
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                    && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    // Add the URL when the track has one to share.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AccentColors.getLabel(this, defaultArtResId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                handled = true;
                break;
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
                // The shuffle items report not handled, so the base class also gets to see them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                saveListState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio99448.this, audioService
                            .getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(Radio99448.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
