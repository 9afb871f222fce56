/*
 * Drives a radio playlist screen. onCreate builds or requests the playlist; onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves,
 * unbinds and unregisters them again. Radio99434_PlaylistManager is driven with LOAD, EXPAND and
 * SAVE service intents and answers through broadcasts. Each new Playlist is then merged with the
 * service's current track and handed over. The playlist, audioService and cacheService fields are
 * shared by the UI callbacks, the receivers and CacheSyncTask, which reconciles cache entries off
 * the main thread after each cache connect or playback state change. Item context menus lead to a
 * track info lookup, a two-step permission flow for setting sounds, sharing and downloads.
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
 * Displays the radio playlist and provides controls for the AudioService
 * (play, pause, stop, previous, next), showing the current track title and
 * playing time. The playlist is loaded, expanded and saved by
 * Radio99434_PlaylistManager, which reports back through local broadcasts.
 */
@SuppressWarnings("WeakerAccess")
public class Radio99434 extends AndromoActivity 
                        implements   View.OnClickListener, 
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuListener {

    // Request codes for requesting user permission; also used as context menu groups.
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE        = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION    = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM           = 3;
    private static final int PERMISSIONS_REQUEST_SET_SMS             = 4;
    /**
     * Unlike the four codes above, 50 is never a menu group. It is the startActivityForResult code
     * for the system write-settings screen, and onActivityResult reacts only to this value.
     */
    private static final int PERMISSIONS_REQUEST_SET_WRITE_SETTINGS  = 50;

    /**
     * Menu group for the track info entry. onContextItemSelected tests it before its switch, so it
     * must stay distinct from groups 1 to 4 and 11 to 19 handled there.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
     * gives the service its playlist or starts playback.
     */
    private static final int PLAYER_TYPE_BACKGROUND = 3;

    /**
     * Read only by getEventName, which lowercases it to "radio_event".
     */
    private static final String sName = "Radio";

    /**
     * Static, so one checker is shared by all instances; isParentReachable passes it this activity
     * and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on first use by showToast and then reused, so rapid mode changes replace the visible
     * text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Both start at the same fixed value. applyThemeColors overwrites textColor only when a color
     * is passed or the toolbar theme attribute resolves, and it always derives accentColor from
     * textColor.
     */
    private int textColor       = -536870913;
    private int accentColor     = -536870913;
    /**
     * Set only by onToolbarSwatchReady when it receives a seed color other than -1, and then
     * painted on the music controls bar.
     */
    private int toolbarColor;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 marks an unset color. onCreate replaces it with the default accent, and the share
     * fallback text uses it to pick its label.
     */
    int themeColor = -1;

    /**
     * Inflated anew whenever onCreateDialog builds the track info dialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This scroll offset and the six track strings below hold what the track info dialog shows.
     * They are written on the main thread by showTrackInfo or showTrackTags, saved in
     * onSaveInstanceState and read back in onCreate, so a recreated activity shows the same
     * content.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set when the track info entry is chosen and
     * cleared when a result, error or cancel arrives. It is saved as a parcelable, so onCreate
     * knows a lookup was underway.
     */
    AudioItem infoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream whose metadata lookup reported an error. isNewHtml compares
     * against it so that stream is not queried again; it is persisted under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound turns true in onServiceConnected; serviceStarting turns true as soon as
     * bindService is called. onStart and playTrack bind only while the flags allow it, and onStop
     * unbinds when either is true, then clears both.
     */
    private boolean serviceBound    = false;
    private boolean serviceStarting = false;
    /**
     * Each sound or share entry is added to the item menu only when its flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blink tick; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * True when the track resources need expansion by the playlist manager. It chooses between
     * loading and building from resources in onCreate, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first place that can
     * act on it with a connected service clears it.
     */
    private boolean autoPlayFirst;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    private int lastRotation = -1;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;     // need to start progress in onCreateOptionsMenu
    /**
     * Whether the refresh menu item is kept; true for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is cleared
     * once acted upon, so playback is not started twice.
     */
    private int     autoPlayTrack = -1;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the Stopped handlers compare it with the no_track string.
     */
    private String  statusText;
    /**
     * True while the track info dialog is open; it also makes onCreate pass a zero expiration when
     * loading the playlist.
     */
    boolean         showingTrackInfo;

    /**
     * May be replaced in onServiceConnected by the service's own instance when both describe the
     * same playlist, so the list and the service then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

	private CacheSyncTask syncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
	 * use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second and reschedules itself only while isPlaying is
	 * true, so it ends by itself after pause or stop. A position of -1 means none and shows
	 * "0:00". It posts on the seek bar when there is one, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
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

	/**
	 * Each tick flips the time view between visible and invisible, so the time blinks while
	 * paused. Stopping may leave the view hidden, so every caller that stops the timer sets the
	 * view VISIBLE afterwards.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
	    @Override
	    public void run() {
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

    // Class for interacting with the main interface of the AudioService.
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        // The binder must be a ServiceBinder. The code below still tests audioService for null
	        // before using it.
	        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is brought in line with the service first. The blink restarts if the service
            // is paused on this playlist, since onStop stopped it.
            refreshNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused &&
                blinkTask != null) {
                blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                // This activity has a Playlist. If the service has the same Playlist,
                // use it; if it has none, transfer this Playlist to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With a non-empty service playlist, the activity adopts the service's object only
                // when both are the same playlist; a different playlist keeps running untouched.
                // With no playlist or an empty one, this playlist is transferred to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_BACKGROUND;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_BACKGROUND;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over auto-playing the first
                // track. Both flags are cleared so a later reconnect does not start playback
                // again.
                // As in refreshList, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts. If the service is already playing this playlist, nothing starts, yet
                // both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // Only the bound flag is cleared; serviceStarting stays set, so onStop still unbinds.
	        serviceBound = false;
	    }
	};

    /**
     * Set from bindService's return value in onStart, so it is true as soon as the binding is
     * requested, before onServiceConnected runs; onStop uses it to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheBinding cacheBinding;

    // Class for interacting with the main interface of the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The order matters. The cache is switched to the shared file and this screen's own
            // cache file is merged in before the sync starts, so the sync's hasItem lookups see
            // this playlist's entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio99434_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        // cancel(true) makes the running loop stop at its next isCancelled check. A cancelled task
        // goes to onCancelled instead of onPostExecute, so it never redraws the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // Assigned before execute, as the task requires.
        syncTask.activity = this;
        syncTask.execute();
    }

    /*
     * Brings the cache state of the playlist's items in line with the storage
     * and with what the player is currently doing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be assigned before execute. doInBackground dereferences it without a null check,
         * and takes the activity's playlist and audio service once at its start.
         */
        Radio99434 activity;

        @Override
        protected final Boolean doInBackground(Object... parms) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Nothing happens without a playlist or a connected cache service; changed then stays
            // false and the list is not redrawn.
            if (playlist != null && activity.cacheService != null) {
                // sdCardExists holds isKeepCachedEnabled. When it is false, every persistent or
                // downloaded entry met below is cleared, because both file checks require it to be
                // true.
                boolean sdCardExists = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownloadEnabled = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, its current item is replaced by an
                    // empty item and samePlaylist is false, so the status step at the end of the
                    // loop is skipped for every item.
                    AudioItem playerItemInfo = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so a cancelled sync stops between
                    // items and leaves the entries it already updated as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean matchesPlayer = item.isSameAs(playerItemInfo);
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem ci = activity.cacheService.getCacheItem(path);
                            // Worked case: a persistent entry whose file is gone loses its flag. A
                            // DOWNLOADED entry with its file present becomes persistent; without
                            // its file it falls back to NONE. Either change marks the list for a
                            // redraw.
                            if (ci.persistent) {
                                // Clear the persistent flag if its file is no longer available.
                                if (!(sdCardExists && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setItemPersistent(path, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // Promote to persistent storage or clear the DOWNLOADED status.
                                if (sdCardExists && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setItemPersistent(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = ci.state;
                            // A QUEUED entry is downloaded only when auto download is enabled and
                            // the item is downloadable and not a live stream; otherwise it stays
                            // queued.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !matchesPlayer)) {
                                // This item is no longer the player's current item
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the cache had an entry. Example: the service
                        // streams item 2 of this playlist, so item 2 is set to STREAMING. A
                        // stopped player matches neither branch, and the entry is left as it is.
                        if (samePlaylist && matchesPlayer) {
                            // Record the player's current status
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the persistent and downloaded
                    // reconciliation runs. Playback states are not touched, because there is no
                    // player to compare with.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem ci = activity.cacheService.getCacheItem(path);
                                if (ci.persistent) {
                                    if (sdCardExists && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPersistent(path, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (sdCardExists && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setItemPersistent(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The adapter is redrawn only after a completed, uncancelled run that changed an
            // entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /*
	 * Handles broadcasts from Radio99434_PlaylistManager.
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched as full strings; they must equal the actions registered for this
            // receiver in onStart.
            final String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if the service has none
                // or is already using this playlist.
                boolean updateService = false;
                // updateService must be computed before the playlist field is replaced below.
                // Otherwise it compares against the new playlist and answers a different question.
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                // Repeat and shuffle modes come from preferences written by setRepeatMode and
                // setShuffleMode, so the stored values are enum names. The new playlist takes them
                // over before it is shown.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager holds its result in a static. Null means there is nothing to apply,
                // and the screen keeps its current playlist.
                Playlist newPlaylist = Radio99434_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: synchronizePlaylist copies the service's current track and state into
                    // the new playlist, refreshList shows it and may autoplay, and only then is it
                    // saved, so the saved copy contains the merged index.
                    synchronizePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_BACKGROUND;
                    }

                    refreshNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinkTask != null) {
                        blinkTask.start();
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load did not deliver a playlist, so the list is rebuilt from the resource
                // arrays by expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is sent, since expandPlaylist
                // asked the manager to save after expanding; the refresh spinner is also stopped.
                boolean updateService = false;
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio99434_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_BACKGROUND;
                    }
                }
                stopRefreshProgress();
            } else if ("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; any other status leaves it running.
                // valueOf requires the extra to be a PlaylistStatus name.
                String statusReceived = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusReceived != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusReceived);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            final String action = intent.getAction();
            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped while the service holds another playlist, so another screen's
            // playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateReceived = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateReceived);
                switch (playbackState) {
                    // Preparing shows the pause button and the new title at once and resets the
                    // time and the seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title that already shows the no_track text is kept; any other title is
                        // blanked once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time; Playing stops the
                    // blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws on every state change so its rows can reflect the new state;
                // the cache states are then synchronized.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when present; the time text is updated in both branches.
                // A missing extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the no_track string. A non-empty text that arrives
                // while the service is stopped and the title shows something else blanks the title
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    //====================================================================
    // Handle and wait for user's response to permission request 
    //
    private int permissionRequestCode = -1;   // holds onto request code until request is granted or denied
    /**
     * Index of the playlist item the pending sound action applies to, -1 when none.
     */
    private int pendingIndex = -1;

    /**
     * First step for sounds when system settings cannot be written. A confirm dialog explains, OK
     * opens the system write-settings screen for this package, and onActivityResult continues. The
     * request code and index are kept in fields because they must survive the trip to the other
     * screen.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        permissionRequestCode = requestCode;   // For MANAGE_WRITE_SETTINGS, we need to hold onto our request code until granted or denied.
        pendingIndex = index;                  // we also need to hold onto the index of the item to which to apply this action

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesClickListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_SET_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, and any other button, drops the pending action, so a later
                        // settings result does not apply it.
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }

            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingIndex = -1;
                }
            };

        showConfirmDialog(message, yesClickListener, cancelListener);
    }

    /**
     * Second step: the sound is set at once if external storage may be written. Otherwise the
     * request code and index are parked in the fields and the permission is requested, with an
     * explanation dialog first when the platform says one should be shown.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        boolean write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!write) {
            permissionRequestCode = requestCode;   // For WRITE_EXTERNAL_STORAGE, we need to hold onto our request code until granted or denied.
            pendingIndex = index;                  // we also need to hold onto the index of the item to which to apply this action

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; wait for user's response to explanation
                DialogInterface.OnClickListener yesNoClickListener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked permissionRequestCode is passed as the request code,
                                // so onRequestPermissionsResult can tell which sound type was
                                // requested.
                                ActivityCompat.requestPermissions(Radio99434.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }

                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingIndex = -1;
                        }
                    };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesNoClickListener, cancelListener);
            } else {
                // Immediately request the permission; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // write is allowed; set the sound
            switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The pending fields are cleared after a direct set as well, so a late permission or
            // settings result cannot apply the action a second time.
            permissionRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /*
     * Respond to user permission response
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], 
                                           int[] grantResults) {
        // The sound type comes from the request code, and the item from the pendingIndex parked by
        // setSoundWithPermission. Example: code 2 granted with pendingIndex 5 sets item 5 as the
        // notification sound. A denial sets nothing.
        switch (requestCode) {
        case PERMISSIONS_REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSIONS_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every code, including codes passed to the superclass.
        permissionRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Below VERSION_CODES.M, writing system settings needs no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/*
	 * Respond to the result returned when the MANAGE_WRITE_SETTINGS screen returns
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; whether writing is now allowed is checked again directly. If it
        // is, the parked action continues with the storage permission step.
        if (requestCode == PERMISSIONS_REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingIndex);
                }
            } else {
                // Request was denied
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the row index written by saveListState. refreshList calls this each time the list is
     * shown or replaced, so the list returns to the saved row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Called on each onPause and before a manual refresh; it also records the playlist's state and
     * current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
        	// Only a fully visible row counts. When none is fully visible the result is NO_POSITION,
        	// which is stored as 0.
        	int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (firstVisibleItem == RecyclerView.NO_POSITION) {
        		firstVisibleItem = 0;
        	}
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
            	}
            }
        }
    }

    private void expandPlaylist() {
        // The manager is told which resource arrays to expand and where to save. The answer comes
        // back as PLAYLIST_EXPANDED or as an ERROR broadcast.
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99434_PlaylistManager.class);

        // An empty playlist with this screen's key, modes and id is made the manager's current
        // playlist before the service starts, so the manager expands into it.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Radio99434/radio_playlist_16";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName(); // Name the playlist after the activity

        Radio99434_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99434_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99434_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99434_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99434_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99434_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler sends no save
        // of its own.
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    // True if the path differs from the last one whose stream metadata could not be read
    private boolean isNewHtml(final String path) {
        // Example: with lastBadHtml "u" and path "u", the result is false and the stream is shown
        // without a lookup. A null path also gives false.
        return path != null && !path.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty name counts as a missing file; otherwise the cache service resolves the
        // name to a path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showConfirmDialog(final String message, 
                                         DialogInterface.OnClickListener yesClickListener, 
                                         DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so its switch on the button decides. Back or a
        // touch outside the dialog reaches the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesClickListener)
            .setNegativeButton(android.R.string.cancel, yesClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	/**
	 * The index selects the row through the adapter, so it is an adapter position. Nothing is sent
	 * unless that row has an item and the service is connected, but the playlist's current index
	 * is moved in either case.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
            playlist.setCurrentIndex(index);
		}
		// The index is sent in the Intent as well, the same way other callers pass it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem curItem = null;
		if (adapter != null) {
			curItem = (AudioItem) adapter.getItem(index);
		}
		if (curItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_BACKGROUND;
            audioService.setAutoStart(false);

            // The service receives this playlist before the PLAY intent, so the index in the
            // intent refers to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio99434.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshNowPlaying set the title again, since it
            // does so only while the view is null.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the screen.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshNowPlaying();
            }
		}
	}

    /*
	 * Shows either the play or the pause button, depending on whether the
	 * service is playing this playlist.
	 */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Example: the service plays a different playlist, so isControllingPlayer is false and
    	// play stays visible. Only playback of this playlist shows the pause button.
    	boolean isControllingPlayer = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
	  	if (playButton != null) {
            if (isControllingPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
	  	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
	  	if (pauseButton != null) {
            if (isControllingPlayer) {
   	    		pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
	  	}
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whatever its playback state; it does not
        // test whether audio is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as none. Used to hide and refuse the ringtone action.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99434_activity_title);

        // The controls bar is inflated from radio_controls into the stub. NO_ID leaves the
        // inflated root with the id from its layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The audio_main layout must provide this RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        boolean gettingTrackInfo = false;

        // A non-null bundle means the activity was recreated. The dialog texts, the title and the
        // menu flags come back from onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            // Activity has been killed and recreated.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog and a lookup in progress both count; either one makes the
            // playlist load below use a zero expiration.
            gettingTrackInfo = showingTrackInfo || infoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings a saved bundle, so autoPlayFirst is false and playback is not
        // restarted. A tap on the notification also leaves it false.
        autoPlayFirst = savedInstanceState == null && !isFromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast, while a fixed one is built from resources at once.
        if (!Radio99434_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99434_track_types, R.array.Radio99434_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long expirationMillisecs = 86400000L;  // 1 day
                if (showingTrackInfo || gettingTrackInfo) {
                    expirationMillisecs = 0L;
                }
                loadPlaylist(expirationMillisecs);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Radio99434/radio_playlist_16";
                pe = pe.fromResources(this, R.array.Radio99434_track_files, R.array.Radio99434_track_titles, R.array.Radio99434_track_descriptions, R.array.Radio99434_track_types);

                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName(); // Name the playlist after the activity

                // refreshList shows it now. The service is usually not yet bound at this point, so
                // autoplay waits for onServiceConnected.
                playlist = pe.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. Only a
            // fresh instance needs the flags computed; a recreated one has them from the bundle.
            if (savedInstanceState == null) {
                boolean playlistExpandable = Playlist.isExpandable(this, R.array.Radio99434_track_types, R.array.Radio99434_track_files);
                this.playlistExpandable = playlistExpandable;
                this.needRefresh = playlistExpandable;
            }
            // the playlist manager is already running
            if (Radio99434_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // onToolbarSwatchReady may recolor the controls again later with a swatch color.
        applyThemeColors(-1);
    }

    /*
     * Colors the controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // Example: with -1 and a resolvable toolbar theme, textColor becomes that theme's text
        // color; an explicit color is used as given. The play, pause and stop icons are tinted
        // with SRC_IN, and both text views get the same color.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(Radio99434.this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio99434.this, resId));
            }
        } else {
            this.textColor = color;
        }
        this.accentColor = this.textColor;
        int resId = ThemeUtils.resolveAttr(Radio99434.this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio99434.this, resId), this.textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A file's tags: the item's title and description with the file's artist, album and year,
     * shown like showTrackInfo shows a stream's figures.
     */
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year) {
        // The task and item are cleared at once, so a later cancel of the progress dialog finds no
        // task and a state save does not record a finished lookup. The dialog work is posted to
        // the main thread.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99434.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio99434.this.trackTitle = item.title;
                    // An empty stream block hides that section; artist, album and year come from
                    // the file's tags.
                    Radio99434.this.trackShoutcast = "";
                    Radio99434.this.trackArtist = artist;
                    Radio99434.this.trackAlbum = album;
                    Radio99434.this.trackYear = year;
                    Radio99434.this.trackDescription = item.description;

                    Radio99434.this.trackInfoScrollY = 0;
                    Radio99434.this.showingTrackInfo = true;
                    Radio99434.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // A lookup that failed: the progress dialog gives way to the error dialog 4 of AndromoActivity.
    private void showTrackInfoError() {
        // Clearing before posting keeps a cancel on the progress dialog from cancelling a finished
        // task.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99434.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio99434.this.showDialog(4);
                }
            });
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99434.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty TrackInfo2 is compared by identity and treated like null: only the
                    // item's title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        Radio99434.this.trackTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" with song title "Song" gives
                            // "Station", two line separators, then "Song".
                            Radio99434.this.trackTitle += eol + eol + trackInfo.getSongTitle();
                        }
                        // A nonzero status picks the online heading and zero the offline one. Both
                        // list current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        if (trackInfo.status != 0) {
                            Radio99434.this.trackShoutcast = getString(R.string.metadata_status_online)
                                    + eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) 
                                    + eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) 
                                    + eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) 
                                    + eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        } else {
                            Radio99434.this.trackShoutcast = getString(R.string.metadata_status_offline)
                                    + eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) 
                                    + eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) 
                                    + eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) 
                                    + eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                    } else {
                        Radio99434.this.trackTitle = item.title;
                        Radio99434.this.trackShoutcast = "";
                    }
                    // Streams carry no tags here, so these three sections are hidden.
                    Radio99434.this.trackArtist = "";
                    Radio99434.this.trackAlbum = "";
                    Radio99434.this.trackYear = "";
                    Radio99434.this.trackDescription = item.description;

                    Radio99434.this.trackInfoScrollY = 0;
                    Radio99434.this.showingTrackInfo = true;
                    Radio99434.this.showDialog(DIALOG_TRACK_INFO);
					Radio99434.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index with an item, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast. Then
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(Radio99434.this, 
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
                                     Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
            	if (item.type.isLiveStream()) {
        			Toast.makeText(Radio99434.this, 
						           getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
                                   Toast.LENGTH_LONG).show();
            		return;
            	}
            	if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            		return;
            	}
                Intent intent = new Intent(Radio99434.this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Radio99434.this, 
                               R.string.error_could_not_get_selected_item, 
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio99434.this, 
                           R.string.error_no_playlist, 
                           Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Show the current time of the track (e.g., 2:19)
     */
    private void setTimeText(String text) {
        // Looks up the view on first use; a missing view makes the call a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /*
     * Show the track's title
     */
    private void setTrackTitle(String title) {
    	// statusText is recorded even when the view is missing, so the title can still be saved
    	// and restored.
    	this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        int typeNameRes;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameRes = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameRes = R.string.notification_sound;
            break;
        
        case RingtoneManager.TYPE_ALARM:
            typeNameRes = R.string.alarm_sound;
            break;
        
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameRes);
    }

    private static String getEventName() {
        return sName.toLowerCase() + "_event";
    }

	@Override
	public void onClick(View v) {
		if (v == null) {
	    } else {
	    	int id = v.getId();
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			// Play hands this playlist to the service and starts its current track, index
	    			// 0 when there is no playlist. Pause and stop below only send their actions;
	    			// with no connected service, a tap on any of the three does nothing.
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = PLAYER_TYPE_BACKGROUND;
	      			Intent intent = new Intent(audioService.getPlayAction(), null, Radio99434.this, audioService.getClass());
	      			intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
	      			intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND);
		  			startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
		  		}
	    	} else if (id == R.id.pause) {
	    		if (audioService != null) {
	      			Intent intent = new Intent(audioService.getPauseAction(), null, Radio99434.this, audioService.getClass());
		  			startService(intent);
		    	}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, Radio99434.this, audioService.getClass());
		  			startService(intent);
		    	}
	    	} else if (id == R.id.prev) {
	    		// When the service holds this playlist, it moves to the previous track. Otherwise
	    		// only the local playlist's current index moves and the list redraws; nothing
	    		// plays.
	    		if (this.isPlayingThisPlaylist()) {
        			Intent intent = new Intent(audioService.getPreviousAction(), null, Radio99434.this, audioService.getClass());
		  			startService(intent);
	    		} else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99434.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
	    		}
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio99434.this, audioService.getClass());
                    startService(intent);
                } else{
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99434.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns into SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist or no mode, the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public void onItemClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the playlist position and the group carries the action, which
        // onContextItemSelected decodes. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(PERMISSIONS_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PERMISSIONS_REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PERMISSIONS_REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(PERMISSIONS_REQUEST_SET_SMS, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * row. Autoplay is handled here only when the service is already connected; otherwise
     * onServiceConnected does it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99434));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 while the service is paused on another playlist plays track
            // 2. Both markers are then cleared, even when nothing was played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }                                 
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }                                 
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no position and goes to the superclass.
        if (id != -1) {
            int group = item.getGroupId();
            // infoItem must be set before showDialog, because onPrepareDialog reads it to start
            // the lookup.
            if (group == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem itemInfo = playlist.getItem(id);
                    if (itemInfo != null) {
                        infoItem = itemInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                Intent intent = null;
                switch(group) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Each sound type starts the same chain: write settings if needed, then
                        // storage permission, then setAsSound. Example: on a device that cannot
                        // write settings, choosing ringtone for item 4 opens the confirm dialog
                        // and parks code 1 with index 4.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                        }
                    }
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, id);
                        }
                    }
                    break;

                case PERMISSIONS_REQUEST_SET_SMS: // share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem itemInfo = playlist.getItem(id);
                            if (itemInfo != null) {
                                // An item that gives no text falls back to the listening_to string
                                // with the theme's label.
                                String text = describeItem(itemInfo);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getLabel(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio99434.this, 
                                               R.string.error_could_not_get_selected_item, 
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio99434.this, 
                                           R.string.error_no_playlist, 
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The PLAY intent is wrapped in a PendingIntent that fires when the download
                // completes. It carries the playlist id, the manager's action prefix and a pending
                // load intent for the saved playlist file, so the service can reload this playlist
                // itself. Two fresh request codes keep the PendingIntents from matching earlier
                // ones.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int onCompleteRequestCode = IdGenerator.next();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99434_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio99434_PlaylistManager.createLoadIntent(this, "Radio99434_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onCompleteIntent = PendingIntent.getService(this, onCompleteRequestCode, playIntent, 0);
                            if (onCompleteIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the same uri and the completion intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, onCompleteIntent);
                                } else {
                                    intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", onCompleteIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(id);
                        if (itemInfo != null && itemInfo.isDownloadable() && !itemInfo.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemInfo.uri);
                            } else {
                                intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", itemInfo.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a connected cache service; without one the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem itemInfo = playlist.getItem(id);
                        if (itemInfo != null) {
                            cacheService.cancelDownload(itemInfo.uri);
                        }
                    }
                    break;

                // Both groups play the chosen track, as a row tap does.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is this playlist's current
                        // item in the service; choosing any other row does nothing.
                        boolean wePlayedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (wePlayedItem) {
                            audioService.playerType = PLAYER_TYPE_BACKGROUND;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, Radio99434.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean wePlayedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (wePlayedItem) {
                            audioService.playerType = PLAYER_TYPE_BACKGROUND;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, Radio99434.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current item, playback stops first. In both cases the cached
                            // size is set to 0 when the cache service is bound, and the list
                            // redraws only after a change.
                            boolean wePlayedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (wePlayedItem) {
                                audioService.playerType = PLAYER_TYPE_BACKGROUND;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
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
                    }

                case 19: // delete downloaded file
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(id);
                        if (itemInfo != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownloadedFile(itemInfo.uri);
                            } else {
                                intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", itemInfo.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass. Every group handled here reports true, even
                // when its checks let nothing happen.
                default:
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Managed dialog ids for this screen; other ids, such as the error dialog, are built by the
     * superclass.
     */
    private static final int
            DIALOG_GETTING_TRACK_INFO    = 3,
            DIALOG_TRACK_INFO            = 2;

    /**
     * Managed dialogs are built once per id and reused until removeDialog. onPrepareDialog runs
     * before every showing, which is why the content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
          case DIALOG_TRACK_INFO:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                          // OK or cancel clears the flag, so the next saved state no longer
                          // reports the dialog as open.
                          Radio99434.this.showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          Radio99434.this.showingTrackInfo = false;
                      }
                  })
                  .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel has work only when a task is running; the task, the item and the
                    // dialog are then all dropped together.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoItem = null;
                        Radio99434.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, each optional section shows its heading, divider and text only when its
     * value is non-empty. For the progress dialog, each showing starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title string instead.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio99434.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamMetadataTask unless their uri was marked bad. Assets are read
            // from a file descriptor, and all other items use RemoteInfoTask. Each result arrives
            // through showTrackInfo, showTrackTags or showTrackInfoError.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the stream whose metadata could not be read last time
                    if (isNewHtml(item.uri)) {
                        infoItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackInfoTask.Listener(){
                            @Override
                            public void onTrackInfoReady(final TrackInfo2 htmlTrackInfo) {
                                Radio99434.this.showTrackInfo(item, htmlTrackInfo);
                            }

                            // The stream's own uri back means no answer came, so it may be tried
                            // again and the item is shown alone. Anything else marks the uri as
                            // bad, so the next lookup is skipped, and the error is shown.
                            @Override
                            public void onError(String html) {
                                if (html != null && html.equals(item.uri)) {
                                    Radio99434.this.showTrackInfo(item, TrackInfo2.empty());
                                } else {
                                    lastBadHtml = item.uri;
                                    Radio99434.this.showTrackInfoError();
                                }
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream marked bad is shown with only its title and description, without a
                    // new lookup.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                infoItem = item;
                TrackInfoTaskCallback callback = new TrackInfoTaskCallback(){
                    @Override
                    public void onComplete(String artist, String album, String year, String html) {
                        Radio99434.this.showTrackTags(item, artist, album, year);
                    }

                    @Override
                    public void onError(String html) {
                        Radio99434.this.showTrackInfoError();
                    }
                };
                // Asset items are read from the APK. A non-empty playlist folder is prefixed, e.g.
                // folder "f" and uri "a.mp3" open "f/a.mp3". A playlist still loading gives no
                // folder.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened as a file descriptor, the item is shown
                        // without tags instead of an error.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio99434.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
    	        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                infoTask = remoteInfoTask;
	            remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio99434.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Builds the share text. Examples with title "T": album "A" and year "Y" give "T (A, Y)";
     * artist "R" and year "Y" give "T (R, Y)"; a year alone gives "T (Y)". A shareable item adds a
     * space and its uri. Without a title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the "listening to" string; an empty one is returned as
        // it is, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private Playlist.ShuffleMode getShuffleMode() {
	    // A stored preference wins. Without one, the playlist's mode is used, then the service's,
	    // and SEQUENTIAL last. The stored value must be an enum name, as written by
	    // setShuffleMode.
	    String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
	    Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
	    	} else {
	    		if (audioService != null) {
	    	    	shuffleMode = audioService.getShuffleMode();
	    	    } else {
	    	    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	    }
	    	}
		}
		return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The same mode goes to this playlist, the service's playlist and the preferences, so the
        // next playlist load takes it over.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter before the local playlist and the
        // preferences are updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void refreshNowPlaying() {
        // Nothing happens unless the service holds this playlist. The title is set only when
        // trackTitleView is null, after onStop or playTrack cleared it; broadcasts keep it current
        // otherwise. The position poll starts when the service is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
	    	if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
		        if (audioService.isPlaying() && timeCurrentView != null) {
		            timeCurrentView.postDelayed(progressRunnable, 1000);
		        }
	    	} else {
			    setTimeText("0:00");
			}

	        updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    private void startRefreshProgress() {
        // The menu may not exist yet. The flag then tells onCreateOptionsMenu to start the spinner
        // once the refresh item exists.
        boolean needsUpdate = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsUpdate = false;
        }
        startProgressWhenReady = needsUpdate;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        // Binding to the audio service uses the START action and the background player type. Each
        // receiver is registered only when not already present, and onStop unregisters and clears
        // all three.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
    	if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
    		Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }		
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    	
        // Register the receiver for broadcasts about the media player state changes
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

        // Register the receiver for broadcasts about SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the receiver for broadcasts about the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning here with an expandable list, expand or reload it
        if (playlistExpandable) {
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the current list in place.
            PlaylistStatus status = Radio99434_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageMillisecs = 86400000L;  // 1 day
                loadPlaylist(ageMillisecs);
            }
        }
    }
    
    private void loadPlaylist(long ageMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist on the latter.
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.action.LOAD", null, this, Radio99434_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99434_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }
        
    private final void savePlaylist() {
        // PLAYLIST_SAVED needs no handling, so nothing waits for this save to finish.
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99434.PlaylistManager.action.SAVE", null, this, Radio99434_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99434_playlist.json");

        // Tell the playlist manager to use the same playlist, then save it
        Radio99434_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /*
     * Takes over the current track and player state from the service's playlist
     * and hands the given playlist to the service.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Worked case: if the service's playlist neither matches nor is the same playlist, the
        // method returns and the service keeps its own. If it is the same but its index is -1 or
        // points at another item than the player's, the player's item is searched in the new
        // playlist, first as an item, then by uri. Found at 5 gives current index 5; not found
        // leaves the index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        // Find the player's current item in the new playlist
                        AudioItem info = audioService.getCurrentItem();
                        if (info != null) {
                            i = newPlaylist.indexOf(info);
                            if (i == -1) {
                                i = newPlaylist.indexOf(info.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The playback state is copied whenever the service had a playlist and the method
                // did not return early.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_BACKGROUND;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the row survives leaving the screen.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onStop() {
        super.onStop();
        
        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio99434_PlaylistManager.isSavingOrExpanding(this)) {
        	// Save the playlist in persistent storage
            savePlaylist();
        }
        
        // The sync is cancelled before the cache service is unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service
	    if (serviceBound || serviceStarting) {
	        // This also covers a binding that was requested but not yet connected.
	        unbindService(audioConnection);
	        serviceBound = false;
	        serviceStarting = false;
	    }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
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

	    // Clearing the cached views makes refreshNowPlaying set the title, and the Stopped handler
	    // look up the seek bar again, after the next start.
	    trackTitleView = null;
		seekBar = null;

        // The blink timer restarts from onServiceConnected after the next start if still paused.
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // The spinner restarts only from a new refresh or from onCreate when the manager is
        // expanding.
        stopRefreshProgress();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar when visible and removed otherwise.
        if (shareVisible) {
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
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
    	    refreshItem = menu.findItem(R.id.refresh);    	    
	        if (startProgressWhenReady) {
				startRefreshProgress();
	        }
        } else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Only a toast is shown for this item.
        case R.id.goto_current_track: {
            Toast.makeText(Radio99434.this, 
                           R.string.no_current_track, 
                           Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        }
        case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so the superclass also receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat items count as handled only when a playlist exists.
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
        case R.id.share: {
            // Ask the user which app to share with, then send it the text.
            AudioItem itemInfo = null;
            String text = "";
            // Example: the service is active with now playing text "S" and a shareable item with
            // uri "u", so the text is the listening_to string for "S", a space and "u". A no_track
            // title contributes nothing. Without an active service, the local current item is
            // described; an empty text falls back to the theme label.
            if (audioService != null && audioService.isActive()) {
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                    if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingTitle);
                    }
                }
                itemInfo = audioService.getCurrentItem();
                if (itemInfo != null && itemInfo.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += itemInfo.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                itemInfo = playlist.getCurrentItem();
                text = describeItem(itemInfo);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AccentColors.getLabel(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        	handled = true;
            break;
        }
        case R.id.refresh:
            // The row is saved first, so refreshList restores it after the expanded playlist
            // arrives.
            saveListState();
        	expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        	handled = true;
        	break;
        case R.id.stop:
            // The menu stop counts as handled even with no connected service.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio99434.this, audioService.getClass());
                startService(intent);
            }
        	handled = true;
        	break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99434_activity_title);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int seedColor, int accentColor) {
        // -1 means no seed color, and the control bar then keeps its background. The text colors
        // are reapplied from the accent, with -1 taking them from the toolbar theme.
        if (seedColor != -1) {
        	this.toolbarColor = seedColor;
        	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
        	if (layout != null) {
        	    layout.setBackgroundColor(this.toolbarColor);
        	}
        }

        applyThemeColors(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate. The scroll offset is taken from the dialog only
        // while it is open; otherwise it is not written, and onCreate falls back to 0.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Keep the scroll position of the track info dialog while it is shown
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled and the service reference dropped before the superclass
        // destroys the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
