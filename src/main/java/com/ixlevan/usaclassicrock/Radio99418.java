/*
 * Runs a radio playlist screen that binds to the audio playback service and the audio cache
 * service, and keeps the play, pause and stop controls, the seek bar, the elapsed time and the
 * title in step with local broadcasts from the playback service. The playlist is built directly
 * from resource arrays, or, when it is expandable, it comes from a playlist manager service that
 * loads, expands and saves it and reports back by broadcast through a shared static playlist slot.
 * onStart binds both services and registers the receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so the two must stay paired. A background task brings each cache
 * entry in line with the cache settings and the playback state. Context menu actions open track
 * info dialogs, set a ringtone after permission prompts, share a track, and start or cancel
 * downloads.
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
 * The activity listens for its own control buttons and for the playlist adapter's row clicks and
 * context menus; setupRecyclerAdapter passes `this` to the adapter for all three roles.
 */
public class Radio99418 extends AndromoActivity 
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no accent colour is chosen yet; onCreate replaces it with AccentColors.getDefault,
     * and both share paths fall back to this colour's label when there is no track text.
     */
    int accentColor = -1;
    /**
     * Set only when a toolbar swatch arrives, and then used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Static, so every instance uses the same checker; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in the cache connection; it stays set after a disconnect, so callers
     * test it for null and not cacheBound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Also set from bindService's return value in onStart, so it is true while a bind is still
     * pending, and onStop unbinds in that case too.
     */
    private boolean cacheBound;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view was missing; it is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Registered for the ringtone service's result and error actions between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // The pending permission request code and the playlist item it applies to.
    private int pendingRequestCode = -1;
    /**
     * Reset to -1 after every permission outcome, including denial, cancel and the immediate-grant
     * path; a -1 in either field means no request is waiting. The row position from the context
     * menu is stored here and later passed to setRingtoneFromItem as the index.
     */
    private int pendingRingtoneType = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Made once and reused by showToast, so fast toggles replace the text of the visible toast
     * instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * These six fields hold the text for the track info dialog (id 2). The metadata callbacks or
     * prepareTrackInfo fill them, and they are saved in instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch now running. Its own callbacks clear it, and it is cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog, and parcelled into saved state; when it comes back non-null in onCreate,
     * the screen counts as showing track info.
     */
    AudioItem pendingItem;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh action.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Uri of a live stream whose metadata fetch last ended in an error; isNewHtml compares against
     * it, so the same stream is not fetched again and its dialog shows only the item's own data.
     * It is written inside the fetch callbacks and read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; both dialog exits clear it, and
     * onSaveInstanceState reads it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view; it is restored by a posted scrollTo and reset to
     * 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * in onPause.
     */
    private boolean resumedFromRetain;
    private Playlist playlist;
    /**
     * True when the track resources call for expansion by the playlist manager; then onStop saves
     * the list and onRestart re-checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play of the first track on a fresh launch. Whichever runs first with both a playlist
     * and a bound service consumes it: onServiceConnected or setupRecyclerAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; it wins over autoPlayPending and
     * is reset to -1 once tried.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true only after the connection callback; serviceBindRequested is true from
     * the bind call on, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * These flags decide which context menu and options menu entries are added or acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding pendingInfoTask;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Created on the main thread with the activity, so runnables posted from the metadata
     * callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh menu item, or null while the menu is not built or has no refresh entry;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Rotation of the default display, read in onCreate; it stays -1 if there is no display.
     */
    private int displayRotation = -1;

    /**
     * Both toolbar colours start at this value until applyToolbarColors works out the theme
     * colours.
     */
    private int toolbarDefaultColor = -536870913;
    private int toolbarSwatchColor = -536870913;

    /**
     * These views are looked up lazily, and onStop nulls seekBar and trackTitleView so they are
     * found again in the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The running cache sync; startCacheSync cancels the old one before replacing it, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the cast assumes the bound AudioService
            // returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the controls show the service state before any playlist
            // handover or auto-play below changes it.
            updatePlaybackUi();

            // Blink the time while this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState ps = audioService.getState();
                if (ps == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: an empty service gets this playlist; a service holding the
            // same list lends its own instance to this screen and to the adapter, so both share
            // one current index and state; a service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // paused on a different playlist. For example, paused on this same list gives
                // false, and the user resumes by hand; playing anything gives false too.
                boolean autoPlayNow = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // A specific track from the launch intent wins over the fresh-start flag. Both are
                // cleared after the first try, even when nothing started, so later reconnects
                // never auto-play.
                if (autoPlayTrack >= 0) {
                    if (autoPlayNow) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayNow) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file before this screen's own cache file
            // is merged into it, and the sync runs last because it needs audioCacheService set.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99418_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending info task tied to the cache service has no service left to answer it.
            pendingInfoTask = null;
        }
    };

    /**
     * Each tick sets visibility from timeVisibleToggle and then flips it. Stopping the timer can
     * leave the time hidden, so each stop site sets it back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while the service reports playing, so the loop ends
            // on pause or stop; updatePlaybackUi posts it again when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows 0:00 in that
                    // case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists and otherwise on the time view;
                        // the delay is 1000 ms, one update a second.
                        seekBar.postDelayed(Radio99418.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio99418.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Settings stored under a fixed preference file name, holding PLAYLIST_MODE and REPEAT_MODE;
     * any activity using the same name reads the same values.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences private to this activity, holding the list scroll index and the last playlist
     * state and track.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getPreferences(MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the mode falls back to the local playlist, then to
     * the service, then to SEQUENTIAL. For example, with nothing saved, no playlist and a service
     * in SHUFFLE, the result is SHUFFLE. valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            // With no saved index the list scrolls to position 0, the top.
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
    }

    /**
     * Called from onPause and refresh. Nothing is written until the layout manager exists, so an
     * early pause leaves the old values in place.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the index of the first visible row.
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example a single row taller
            // than the list, and is stored as 0.
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }
            SharedPreferences prefs = getPlaylistPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so saved state keeps the title even when
        // the view is absent.
        statusText = title;
        if (trackTitleView == null) {
            // Looked up again after onStop or playTrack has cleared the cached view.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist, so another screen's playback does not
        // change these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when the cached view is null, after
                // onStop or playTrack cleared it; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    String text = TimeFormatter.format(time);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing; the loop stops itself
                // on pause.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Runs for active and inactive states alike, so play or pause visibility always
            // follows the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds the "listening to" text for the supplied item; a null item, or one with neither title
     * nor uri, gives an empty string, so the caller's fallback is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            // An item without a title falls back to its bare uri, with no parenthesised details or
            // share suffix; both missing gives an empty string.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String text = title;
                // Joins whichever of artist, album and year exist. For example, title "Song",
                // artist "A", no album and year "1970" gives "Song (A, 1970)"; only an album gives
                // "Song (Album)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Shareable items append their uri after a space, so the shared text carries a
                // link to the track.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlayingText = text;
            }
        }
        // The assembled text is wrapped in the listening_to format string; an empty result stays
        // empty so callers can put in their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view acts as the busy indicator while the
            // manager expands the playlist.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            // There is no menu yet, so the request is kept for onCreateOptionsMenu.
            startProgressOnReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both branches, so a pending request made before the menu existed is dropped
        // too.
        startProgressOnReady = false;
    }

    private void refresh() {
        // The scroll position is saved before expansion replaces the adapter's contents, so the
        // new list can scroll back to it; expandPlaylist starts the busy indicator.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads owner's fields as soon as
        // it starts.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips reconciliation and simply gets the new list.
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds the old list, only the playback state is copied
                // over. When it holds an unrelated list, the method returns without touching the
                // service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. For example, index -1 with item X at position 5 of the new
                    // list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter show the playing or paused row at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 matches the PLAYER_TYPE extra sent in onStart's bind intent and in the
            // play intents.
            audioService.playerType = 3;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays some other playlist, or when
            // either playlist is missing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // the blink stops with the time forced visible, and the seek bar and time
                    // reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only the paused state blinks the time; every other state stops the blink and
                    // forces the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Looked up again because onStop nulls the cached seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String message = statusText;
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which stays.
                        if (message != null && !message.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();

            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, so a broadcast without a position resets the
                    // display to 0:00.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While stopped, with a title other than
                // no_track, the title is blanked instead, matching what the Stopped case does.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the old one, so the service is handed the new list below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The repeat mode defaults to OFF when nothing is stored; valueOf throws on an
                // unknown stored name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes its result through a static slot instead of the intent; null
                // leaves everything as it was.
                Playlist current = Radio99418_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled before the adapter and the save, so the new list
                    // already carries the service's index and state when the rows are drawn and
                    // stored.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload the paused blink is started again, since the UI refresh does
                    // not start it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, for example a file older than the age limit, so the
                // list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but with no save here, because expandPlaylist asked the
                // manager to save after expanding.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist current = Radio99418_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The busy indicator is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on an unknown status name; only an expansion error stops the
                    // busy indicator.
                    PlaylistStatus playlistStatusEnum = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatusEnum) {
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

    /**
     * Background task that reconciles cache entries for every playlist item with the keep-cached
     * and auto-download settings and with what the service is playing. owner must be set before
     * execute. The playlist and service are taken once at the start, so a list replaced or a
     * service cleared on the main thread meanwhile is not seen. It returns true only when some
     * entry changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio99418 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsUpdated = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            // Without a playlist or a bound cache service nothing is examined, and the task
            // returns false.
            if (playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run applies on the
                // next sync.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item in
                    // this list matches the playing one.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Items are matched against the playing item, which for a non-current
                        // playlist never matches.
                        boolean isPlaying = item.isSameAs(playingItem);
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // Four outcomes: a pinned entry is unpinned unless it is kept and its
                            // file exists; a downloaded, unpinned entry is pinned when it is kept
                            // and its file exists, and otherwise reset to NONE.
                            if (cacheItem.persistent) {
                                // Pinned in the cache; let it go if the file is no longer kept.
                                if (!(keepCached && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemPersistent(uri, false);
                                    itemsUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemPersistent(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsUpdated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading only when auto-download is on and
                            // the item is downloadable and not a live stream.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isPlaying)) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                itemsUpdated = true;
                            }
                        }

                        // The playing item is marked last, so its status wins over any change made
                        // earlier in the same pass. For example, a streaming service gives
                        // STREAMING, and a paused one gives PAUSED.
                        if (isCurrentPlaylist && isPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemsUpdated = true;
                            } else if (audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsUpdated = true;
                            }
                        }
                    }
                } else {
                    // With no bound playback service, only pinning is reconciled and play statuses
                    // stay as they are.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    // An entry that is kept and present needs no change and does
                                    // not count as an update.
                                    continue;
                                }
                                owner.audioCacheService.setItemPersistent(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemPersistent(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsUpdated = true;
                        }
                    }
                }
            }
            return itemsUpdated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast never sees null.
            boolean itemsUpdated = (Boolean) result;
            // Cancelled runs and runs that changed nothing skip the redraw.
            if (!isCancelled() && itemsUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The base activity is set up by super.onCreate before the toolbar title and the view
        // lookups below.
        setToolbarTitle(R.string.Radio99418_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The controls layout goes into the stub; NO_ID keeps the inflated root's own id
            // instead of replacing it.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated; any that are missing just get no
        // listener.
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
        // Fixed size lets the list skip relayout of itself when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean showingTrackInfoMemory = false;
        // Saved state brings back the dialog state, the title, the pending refresh flags and the
        // expandability, so the branches below can use them.
        if (savedInstanceState != null) {
            showingTrackInfoMemory = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoMemory;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as showing track info, so the playlist load below
            // uses a maximum age of 0.
            if (pendingItem != null) {
                showingTrackInfoMemory = true;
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

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startingFromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !startingFromNotification;

        // When the manager is idle, an expandable list is loaded through it, up to 24 hours old
        // (86,400,000 ms) or fresh when track info is showing; otherwise the list is built here
        // from the resource arrays.
        if (!Radio99418_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99418_track_types, R.array.Radio99418_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maximumAge = 86400000; // 24 hours
                if (showingTrackInfo || showingTrackInfoMemory) {
                    maximumAge = 0;
                }
                loadPlaylist(maximumAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio99418/radio_playlist_0";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio99418_track_files,
                        R.array.Radio99418_track_titles,
                        R.array.Radio99418_track_descriptions,
                        R.array.Radio99418_track_types
                );
                // A playlist built here gets the saved shuffle mode, no repeat, and the class name
                // as its id, the same id that expandPlaylist gives.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupRecyclerAdapter();
            }
        } else {
            // The manager is busy: expandability is worked out only on a fresh start, since saved
            // state already restored it, and the busy indicator shows during an expansion. The
            // result arrives later as a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99418_track_types, R.array.Radio99418_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99418_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the controls' colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change applies after
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard the bind, so a second onStart before the connection arrives does not
        // bind again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The flag comes from bindService's return, so a failed bind leaves it false and the
            // next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, which lets the next onStart register it again.
        if (audioServiceReceiver == null) {
            IntentFilter locIntFil = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            locIntFil.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, locIntFil);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter locIntFil = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            locIntFil.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            locIntFil.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, locIntFil);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter locIntFil = new IntentFilter("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            locIntFil.addAction("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.ERROR");
            locIntFil.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, locIntFil);
            }
        }

        // Shows the current state at once when the service is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved on every pause, so they survive even if the
        // process is killed later.
        savePlaybackState();
        resumedFromRetain = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio99418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // A sync still running would touch views and services that are released below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (blinkTimer != null) {
            // The service connection made in the next onStart starts the blink again if playback
            // is paused.
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // A bind still in flight is unbound as well, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding drops the connection; the flags are cleared so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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

        // The cached views are dropped so later lookups find them again; hideRefreshAction also
        // clears a pending busy request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the references dropped before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now present, the ringtone flow continues with the stored request code and row;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests. The stored row is
        // used as the index, and an empty grant array, from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including those passed to super, so a stale request cannot
        // fire later.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Only a fetch in flight is stored, so onCreate can tell that the progress dialog
            // needs the item again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while the dialog is showing; otherwise nothing is
        // stored and onCreate reads back 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists re-check the manager: an EXPANDED status triggers a new expansion,
        // SAVED reloads the file within 24 hours, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maximumAgeMilliseconds = 86400000; // 24 hours
                loadPlaylist(maximumAgeMilliseconds);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that holds the recycler, the control stub
        // and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad goes into the same layout that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it is
        // fetched; other ids go to the base class.
        Dialog result = null;
        switch (id) {
            case 2: {
                LayoutInflater inflator =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Both the OK button and cancelling clear the flag, so
                                        // saved state does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch;
                        // with no task running, nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
            }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections has a heading, a divider line and a text view, shown
                // or hidden together depending on whether its value is empty; a missing title
                // shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoView != null) {
                                infoView.setText(trackInfoArtist);
                                infoView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoView != null) {
                                infoView.setText(trackInfoAlbum);
                                infoView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoView != null) {
                                infoView.setText(trackInfoYear);
                                infoView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoView != null) {
                                infoView.setText(trackInfoShoutcast);
                                infoView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (infoView != null) {
                                infoView.setText(trackInfoDescription);
                                infoView.setVisibility(View.VISIBLE);
                                // The scroll offset is restored in a posted runnable, after the
                                // text is laid out; this happens only when there is a description.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local because the callbacks clear pendingItem
                // before they run their UI work.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched only when its uri differs from the last failed one;
                    // a known failure shows the item's own data straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // pendingItem stays set while the fetch runs, so a recreation
                            // mid-fetch saves it and restarts the fetch.
                            pendingItem = item;
                            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                                @Override
                                public void onComplete(String artist, String album, String year, String html) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                showingTrackInfo = true;
                                                // The callback sets artist, album and year first,
                                                // then prepareTrackInfo adds title, status text and
                                                // description from the parsed result and shows the
                                                // dialog.
                                                prepareTrackInfo(item, TrackInfo2.parse(html));
                                                lastBadHtml = null;
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(final String html) {
                                    // When the returned text is not the item's uri, the uri is
                                    // recorded as failed and the error dialog (4) shows; when it
                                    // equals the uri, the failure record is cleared and the item's
                                    // own data shows.
                                    if (html == null || !html.equals(item.uri)) {
                                        lastBadHtml = item.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                if (html == null || !html.equals(item.uri)) {
                                                    showDialog(4);
                                                } else {
                                                    // Show whatever is in the item.
                                                    prepareTrackInfo(item, TrackInfo2.empty());
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            prepareTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Files and remote items go through a task that reports artist, album and
                        // year; the title and description then come from the item itself.
                        pendingItem = item;
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String html) {
                                metadataTask = null;
                                pendingItem = null;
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
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String fileName = item.uri;
                                // The playlist folder is put in front of the asset name. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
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
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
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
                break;
        }
    }

    /**
     * Clears the fetch state at once, then builds the dialog text on the main thread and swaps the
     * progress dialog for the info dialog.
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String empty = "";
                    String eol = System.getProperty("line.separator");
                    // An identity check against the shared empty instance: a parsed result fills
                    // the title and the status text, and the empty one falls back to the item's
                    // title with the other fields blank.
                    if (result != null && result != TrackInfo2.empty()) {
                        // A non-empty song title goes under the station title after a blank line.
                        // For example, "Station" and "Tune" give "Station", an empty line, then
                        // "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // The status line is online for any non-zero status and offline for 0,
                        // followed by lines for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = empty;
                        trackInfoArtist = empty;
                        trackInfoAlbum = empty;
                        trackInfoYear = empty;
                    }
                    trackInfoDescription = item.description;
                    // A new item always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so such items skip the metadata fetch.
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * The mode is set on the local list and on the service's list, which may be the same object,
     * and then saved; menu calls pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMesage) {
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
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMesage != null && toastMesage.length() > 0) {
            showToast(toastMesage);
        }
    }

    /**
     * The service applies the repeat mode itself; the local list and the saved setting are updated
     * alongside it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMesage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMesage != null && toastMesage.length() > 0) {
            showToast(toastMesage);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99418_activity_title);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; for example, read-only media gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, so callers that pass this test
        // can use both.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install, so the result is true; from 23 on,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Colours the playback controls; -1 takes the colour from the toolbar theme.
     */
    private void applyToolbarColors(int defaultColor) {
        int color = defaultColor;
        // With -1 the colour comes from the toolbar theme's text colour; if the theme attribute
        // does not resolve, toolbarDefaultColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarDefaultColor = color;
            }
        } else {
            toolbarDefaultColor = color;
        }
        // The swatch colour starts as the default and becomes the theme's secondary colour when
        // the theme resolves.
        toolbarSwatchColor = toolbarDefaultColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarSwatchColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarDefaultColor);
        }

        // Set the icon, title, and description colors.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (null != playIcon) { playIcon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (null != pauseIcon) { pauseIcon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN); }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (null != titleText) { titleText.setTextColor(toolbarDefaultColor); }
        TextView durationText = (TextView) findViewById(R.id.time_current);
        if (null != durationText) { durationText.setTextColor(toolbarDefaultColor); }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (null != stopIcon) { stopIcon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Tints the playback controls with the toolbar swatch colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means no swatch, and the controls keep their current background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) { layout.setBackgroundColor(toolbarColor); }
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that this instance is being kept for a configuration change; onPause
        // clears it.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this playlist; in every other
        // case play is shown.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the service gets the list, so the service starts from this
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter item or a bound service, nothing is
        // started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view makes updatePlaybackUi read the title from the service again.
            trackTitleView = null;
            // An unbound activity binds with the same play intent; the connection callback then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.SAVE", null, this, Radio99418_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99418_playlist.json");
        // The list is handed over through the manager's static slot before the save request
        // starts.
        Radio99418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maximumAgeMilliseconds) {
        // The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than the given age.
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.LOAD", null, this, Radio99418_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99418_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99418_PlaylistManager.class);
        // A skeleton with the key, shuffle mode and id is placed in the manager's slot; the
        // manager fills it from the resource ids in the intent, saves it, and replies with
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio99418/radio_playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandTarget = expander.build();
        Radio99418_PlaylistManager.setCurrentPlaylist(expandTarget);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99418_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99418_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99418_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99418_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99418_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and later only given the new playlist, so rows and listeners are
     * kept.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99418));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play here needs a bound service, otherwise onServiceConnected handles it. Unlike
        // there, the pending flag is cleared only when one of the two auto-play cases ran.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                // Same test as in the connection callback: stopped, or paused on another playlist.
                boolean autoPlayNow = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                boolean autoPlayNow = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayNow) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // The same handler serves both buttons and tells them apart by the which argument; the
        // cancel handler covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checked in order: mounted storage, a playlist, a valid row, not a live stream, and, for
        // ringtones only, a phone; each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The service gets the item, the playlist folder and the ringtone
                            // type, and reports back through the receiver's actions.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = -1;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private boolean hasPhone() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getPhoneType 0 is PHONE_TYPE_NONE, so only a device whose telephony service reports no
        // phone gives false.
        if (manager == null || manager.getPhoneType() != 0) {
            // If there's no Telephony service, or if there is a phone.
            result = true;
        }
        return result;
    }

    /**
     * The first parameter is the ringtone request code (1, 2 or 3), stored with the row so
     * onActivityResult can continue the flow after the system settings screen returns with code
     * 50.
     */
    private void requestWriteSettingsPermission(final int resultCode, final int ringtoneType) {
        pendingRequestCode = resultCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // directly.
                                permissionIntent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    private void requestRingtonePermission(final int requestCode, final int ringtoneType) {

        // Remember the request, because the permission result arrives later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // If the permission is already granted, set the sound right away.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, the user confirms first and then the
            // real request is made with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask the user for permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // We already remembered requestCode in pendingRequestCode.
                                        ActivityCompat.requestPermissions(Radio99418.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // We already have permission.
            switch (requestCode) {
                // The code maps to the ringtone type the same way onRequestPermissionsResult does.
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override // from View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts from the list's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing, previous and next go to the service; otherwise only
                // the local cursor moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the mode through getPlaylistMode, so the saved setting decides which way
                // it toggles.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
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
            }
        }
    }

    @Override // from PlaylistAdapter.ItemClickListener
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Start up the service.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override // from PlaylistAdapter.ContextMenuListener
    public void onCreateItemContextMenu(ContextMenu menuData, int position) {
        // Group ids name the action and the item id carries the row position, which
        // onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menuData.setHeaderTitle(item.title);
                menuData.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menuData.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, since setting a ringtone on a device without
            // one is refused.
            if (ringtoneEnabled && hasPhone()) {
                menuData.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menuData.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menuData.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menuData.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // from Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a busy request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's overload takes the inflater and the menu, so it finishes the menu after
        // the items here are set.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override // from Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            refresh();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle items leave handled false, so the base class also gets them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.share) {
            String nowPlayingText = "";
            // An active service provides the text and, for shareable items, the uri; otherwise the
            // playlist's current item is used, and the accent colour's label is the last fallback.
            if (audioService != null && audioService.isActive()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, text);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override // from Activity
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case Menu.FIRST: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The row position travels in the ringtone type argument and ends up in
                        // pendingRingtoneType.
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case Menu.FIRST + 1: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case Menu.FIRST + 2: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case Menu.FIRST + 3: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The shared text comes from the row's own item, not from what is playing;
                        // a null item or a missing playlist shows a toast and no share starts.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String toastText = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case Menu.FIRST + 5: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case Menu.FIRST + 10: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents of separate downloads are not merged.
                        int autoPlayTaskId = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String title = audioItem.title;

                        // After the download completes, the track is played.
                        Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (targetPlaylist != null) {
                            String playlistId = targetPlaylist.id;
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlistId);
                        }
                        String playlistManagerPrefix = Radio99418_PlaylistManager.getKeyPrefix();
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio99418_PlaylistManager.createLoadIntent(this, "Radio99418_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoPlayTaskId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // starts through an intent with the same auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pendingPlayIntent);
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
            case Menu.FIRST + 11: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Unbound, the download is requested by intent with auto-play off; bound,
                        // the service downloads directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case Menu.FIRST + 12: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case Menu.FIRST + 15: // pause
                // Pause and stop act only on the row the service is playing from this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 16: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 17: // clear the cached item, stopping it first if it is playing
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // A row that is playing is stopped before its cached size is set to 0;
                    // otherwise only the size is cleared, and only with a bound cache service. The
                    // rows redraw only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
            case Menu.FIRST + 18: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through an intent when the cache service is unbound, and
                        // through a direct call otherwise.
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
            default: // something else
                return super.onContextItemSelected(item);
        }

        // Any group handled here reports true, even when its checks let it do nothing.
        return true;
    }

}
