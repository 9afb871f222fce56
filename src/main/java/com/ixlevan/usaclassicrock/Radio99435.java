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
 * The activity is the click listener for the play, pause and stop buttons and is also passed twice
 * to PlaylistAdapter in updateList, as item listener and context-menu listener. Row taps therefore
 * arrive in onItemClick, and long-presses arrive in onCreateItemContextMenu and then
 * onContextItemSelected.
 */
public class Radio99435 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no accent color has been picked yet; onCreate replaces it with
     * AccentColors.getDefault. The color's label is the last fallback for share text, used when a
     * track yields no description.
     */
    int accentColor = -1;

    // Keep track of current permission requests.
    private int permissionRequest = -1;
    /**
     * The playlist row waiting on a permission. Together with permissionRequest it stays -1 while
     * nothing is pending; both are set as a pair before any dialog or system request, and cleared
     * as a pair on denial, cancel or a handled result. The request code selects the sound type: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private int permissionItemIndex = -1;

    /**
     * Filled from the palette swatch in onToolbarSwatchReady and painted as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Inflated when dialog 2 is created, filled by onPrepareDialog, and read in
     * onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 whenever new info is
     * shown, saved across recreation under "TrackInfoScrollY", and applied by a post after the
     * dialog lays out.
     */
    int trackInfoScrollY;

    // Player type chosen in the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Reused so that only one toast is shown at a time.
    private Toast toast = null;

    /**
     * Starting text and icon color, kept until applyThemeColor replaces it. applyThemeColor keeps
     * this value whenever the toolbar theme attribute cannot be resolved.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeTint = 0xDFFFFFFF;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Stop and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    // Communicate with the audio service.
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart does not start a second
     * bind while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; every method here
     * checks it for null before use, since it is null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService in onStart, so onStop unbinds only when the bind was
     * accepted; the disconnect callback also resets it.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver; // receive broadcasts
    private SetRingtoneReceiver ringtoneReceiver; // receive broadcasts
    private PlaylistManagerReceiver playlistReceiver; // receive broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheBinding statusLoader;

    // These are used to show and update the list of audio files.
    private Playlist playlist;
    /**
     * Set once in onCreate. playTrack, the prev/next handlers, the state broadcast handler and
     * context group 18 call getAdapter on it without a null check, so they rely on onCreate having
     * run.
     */
    protected RecyclerView recyclerView; // recycler view holding the audio list
    protected LinearLayoutManager layoutManager;

    // Some state that we need to remember.
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     * It is saved and restored so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item while the menu shows one, otherwise null. The spinner helpers expand
     * or collapse its action view through this reference.
     */
    private MenuItem refreshItem;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it,
     * and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem; // the item we are getting info about (only non-null while loading)
    /**
     * Cancelled when the progress dialog is cancelled or the activity is destroyed; the show
     * methods clear it once a result arrives.
     */
    TrackInfoTask infoTask; // the task that loads track info
    /**
     * The six track info strings are filled by setTrackInfo and showTrackTags, read by
     * onPrepareDialog(2), and saved and restored so the dialog can be rebuilt after recreation
     * without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The uri of the last live stream whose metadata lookup failed with a different url; isNewHtml
     * skips a new lookup for it. volatile makes a write on one thread visible to readers on
     * others. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared in onPause.
     */
    private boolean retaining;

    // Various views.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle. It is set back to null in onStop and in playTrack, and
     * updateNowPlaying writes the now-playing text only while it is null, so clearing it forces
     * the next update to refresh the title.
     */
    private TextView titleView;
    /**
     * Found lazily by setCurrentTimeText; the blink timer and progressUpdater use it only after
     * that lookup has succeeded.
     */
    private TextView currentTimeView;

    // These control "blinking" of the 'current position' text view label.
    private boolean blinkVisible = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as set here sharing is offered, while ringtone,
     * notification and alarm are not.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * When true, the share item stays in the options menu and is forced onto the toolbar with its
     * icon; when false it is removed.
     */
    private boolean shareMenuVisible = true;

    // Keep around playlist options.
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh start not coming from a notification. Whichever of
     * onServiceConnected and updateList first sees both the playlist and the service consumes it,
     * starting track 0 if the service is free, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It takes precedence over
     * autoPlayPending and is reset to -1 after one attempt, whether or not playback could start.
     */
    private int autoPlayTrack = -1;

    /**
     * A Handler built with no looper argument is tied to the thread that creates the activity, the
     * main thread, so the runnables the track info methods post run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Monitor the connection to our audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService.
        // After connecting, this method refreshes the now-playing UI, shares a playlist with the
        // service and consumes any pending auto-play request.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // We have bound to the service, so get the AudioService from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set up UI showing the current playing time and any other information we want.
            updateNowPlaying();

            // If we're playing our playlist and it's paused, blink the current time.
            if ((audioService != null) && isPlayingPlaylist()) {
                // Only a paused service starts the blink; a playing or stopped one leaves the time
                // label steady.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Handoff rules: if the service has no playlist or an empty one, it receives ours; if
            // it holds an equal playlist, we adopt its instance; if it is playing some other
            // playlist, it keeps that one and this screen only watches.
            if (playlist != null) {
                if (audioService != null) {
                    // See if we already have a playlist loaded.
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        // An empty service playlist is treated like a missing one, so the
                        // activity's list replaces it.
                        if (servicePlaylist.size() == 0) {
                            // Give the current playlist into the service.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        }
                        else {
                            // If the loaded playlist is the one we are viewing, point to the audio
                            // service's playlist.
                            if (playlist.isSameAs(servicePlaylist)) {
                                // Adopting the service's object makes the adapter show the
                                // service's current index and playback state instead of a separate
                                // copy.
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                final PlaylistAdapter adapter
                                    = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                    }
                    else {
                        // Give the current playlist into the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // && binds tighter than ||, so playback may start when the service is stopped,
                    // or when it is paused on a different playlist. Example: paused on this same
                    // playlist gives isSame true and canStart false, so auto-play does not restart
                    // a track the user paused.
                    final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    final boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSame;
                    // A requested track wins over a generic auto-play; both flags are cleared even
                    // when canStart is false, so the request is tried once only.
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Monitor the connection to our music cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service switches to the shared "audio_cache.dat" file, is then
        // given this activity's own cache file to load and merge, and only after both calls does
        // the first sync start.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // We have bound to the service, so get the AudioCacheService from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio99435_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            statusLoader = null;
        }
    };

    // Toggles the visibility of the current time label.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The label is set to the current flag and then the flag flips, so successive
                // ticks alternate visible and invisible; stop callers reset the label to visible
                // themselves.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A fresh task is built each time because an AsyncTask instance can be executed only once.
        // The activity reference is set before execute so doInBackground can reach it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles each playlist item's cache record with the file on disk and, when the service is
     * bound, with the current playback state. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Assigned by startCacheSync before execute; the background code reads the activity's
         * playlist, services and recycler through it.
         */
        Radio99435 activity;

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            // The playlist and service references are read once, so the loop works on the same
            // objects even if the activity replaces its fields while the task runs.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                // The two cache settings are read once per run and applied to every item in this
                // pass.
                final boolean cacheOn = PlaybackCacheHelper.isKeepCachedEnabled();
                final boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Only show the current item as playing if the service is playing our playlist.
                    final boolean isPlaylistBeingPlayed = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // one, so no row matches it and every PLAYING or STREAMING row is marked
                    // stopped below.
                    final AudioItem playingItem = isPlaylistBeingPlayed ? audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        // Get one playlist item.
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matchesCurrentItem = item.isSameAs(playingItem);

                            // Is this record in the cache?
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A persistent record whose file is gone, or any persistent record
                                // while caching is off, loses its persistent flag.
                                if (cacheItem.persistent) {
                                    // Drop the persistent flag if the file is not there.
                                    if (!(cacheOn && isFileCached(activity, cacheItem.fileName))) {
                                        activity.cacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but not persistent record becomes persistent
                                    // when caching is on and the file exists; otherwise it falls
                                    // back to NONE. Both outcomes count as a change.
                                    if (cacheOn && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto-download on, a QUEUED record is downloaded unless it
                                // is not downloadable or is a live stream. A record left as
                                // PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's current item on this playlist.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queue up the file to be downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistBeingPlayed || !matchesCurrentItem)) {
                                    // This track is marked as playing but isn't the one playing now.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the state of the current track from the audio service.
                            if (isPlaylistBeingPlayed && matchesCurrentItem) {
                                // This mirror runs after the stale-state check, so for the current
                                // item the status written last is the live one: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // the record is left as the earlier steps set it.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the persistent and downloaded
                    // reconciliation runs; no playback states are written.
                    final int playlistSize = playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // continue skips the changed flag when a persistent record still
                                // has its file, so an unchanged list does not trigger a redraw.
                                if (cacheItem.persistent) {
                                    if (cacheOn && isFileCached(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPersistent(uri, false);
                                }
                                else {
                                    // Records in any state other than DOWNLOADED need nothing here
                                    // and are skipped without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOn && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemPersistent(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // False when the playlist or the cache service was missing or when no record was
            // touched, in which case onPostExecute does not redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The cancelled check runs on the main thread after the background work, so a task
         * replaced by startCacheSync or stopped in onStop never refreshes the adapter.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // If the task has been cancelled, or if we didn't change anything, bail out.
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Runnable that updates the progress bar (seek bar) and the current time once a second.
    private Runnable progressUpdater = new Runnable() {
        // Started by updateNowPlaying with a one-second delay. Each run reads the service
        // position, shows it, and schedules itself again only while the service is playing, so a
        // pause or stop ends the loop until updateNowPlaying posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00" instead of formatting -1.
                    final int position = audioService.getPosition();

                    // Update the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Show the position as, e.g., 1:42 (1 minute 42 seconds).
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        // There's no position to read from.
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar while it exists; without one,
                        // the time label carries the post instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        // Show the position as, e.g., 1:42 (1 minute 42 seconds).
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // There's no position to read from.
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" sentence for sharing, skipping empty metadata fields. For example,
     * title "Song" with no album, artist "Band" and year "1975" gives "Song (Band, 1975)". With
     * none of the three it is just "Song". Items that show their file name get the URL appended
     * after a space. Without a title the URL alone is used. A null item, or one with an empty
     * title and URL, gives an empty string, so callers fall back to the accent color's name.
     */
    private String describeTrack(final AudioItem item) {
        // Create a sentence we will show in the message.
        String description = "";

        // A null item leaves the description empty, so the method returns "" and the caller uses
        // its accent-color fallback.
        if (item != null) {
            final String itemTitle = item.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                // Check if we have album/artist/year.
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // If we have one or more of these metadata fields, add them in parentheses.
                String tempTitle;
                // Fields are joined with ", " in the order album, artist, year and wrapped in
                // parentheses. Example: album "Live", no artist, year "1975" gives "Song (Live,
                // 1975)"; only artist "Band" gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    tempTitle = itemTitle + " (";
                    if (hasAlbum) {
                        tempTitle += album;
                        if (hasArtist) {
                            tempTitle += ", " + artist;
                        }
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        tempTitle += artist;
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        tempTitle += year;
                    }
                    tempTitle += ")";

                } else {
                    tempTitle = itemTitle;
                }

                // If the item shows its file name / URL, add it to the message.
                if (item.isShareable()) {
                    // The space is added only when text precedes the uri; the title branch always
                    // has a non-empty title here, so the result reads "Song (Band) " followed by
                    // the uri.
                    if (tempTitle.length() > 0) {
                        tempTitle += " ";
                    }
                    tempTitle += item.uri;
                }

                description = tempTitle;
            }
            else {
                // Without a title the uri stands alone, and a null or empty uri leaves the
                // description empty.
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // A non-empty description is wrapped in the listening_to string resource; an empty one
        // stays empty so callers can tell that nothing was found.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Records the request and row, then checks the storage write permission. If granted it calls
     * setAsRingtone at once for code 1, 2 or 3 and clears the pending pair. If not, it shows a
     * rationale dialog or asks the system directly, and the answer comes back in
     * onRequestPermissionsResult, which reads the stored row.
     */
    private void checkPermissionThenSet(final int requestCode, final int position) {
        // Save the request and the item index so we can continue if we get permission(s).
        permissionRequest = requestCode;
        permissionItemIndex = position;

        // This runs after canWriteSettings has passed, either from onContextItemSelected or from
        // onActivityResult, so both the system-settings and the storage permission are in place
        // before a sound is set.
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Radio99435.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio99435.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The positive button reads permissionRequest rather than the parameter;
                        // they hold the same value because the field was set at the top of this
                        // method.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99435.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionItemIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No explanation needed, so request the permission.
                ActivityCompat.requestPermissions(Radio99435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is already granted: the code maps to a RingtoneManager type, and codes
            // other than 1 to 3 do nothing. The pending pair is cleared either way, since no
            // result callback will follow.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequest = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than the given
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver rebuilds
     * the list by expansion in the second case.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        // Try to load the cached playlist.
        final Intent intent = new Intent(
                "com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.action.LOAD", null, this,
                Radio99435_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99435_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from lookup callbacks. The task fields are cleared at once so no cancel reaches a
     * finished task, while all dialog work is posted to the main-thread handler: remove progress
     * dialog 3, fill the fields, reset the scroll, then show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of hiding it, so
                    // the next lookup builds it again through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A file's tags: the item's title and description with the file's artist, album and year,
     * shown like showTrackInfo shows a stream's figures.
     */
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year) {
        // Posts the same sequence as showTrackInfo, but with no stream metadata and with the
        // file's tags.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // setTrackInfo resets artist, album and year to empty strings, so the tags
                    // must be assigned after it; swapping the order would show empty tags.
                    setTrackInfo(item, null);
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // A lookup that failed: progress dialog 3 gives way to the error dialog 4 of AndromoActivity.
    private void showTrackInfoError() {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showDialog(4);
                }
            });
        }
    }

    /**
     * The mode is written to both the activity's playlist and the service's playlist, which may be
     * the same object, then persisted under PLAYLIST_MODE where getShuffleMode reads it first. A
     * null or empty message, as the menu passes, changes the mode silently.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast or any
                // later getShuffleMode call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist through its field,
     * then the name is saved under REPEAT_MODE, which the playlist receiver reapplies to every
     * loaded or expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Fill in the track info fields from the item and the stream metadata, if any.
    private void setTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Builds the dialog strings from the item and, when present, stream metadata. With
        // metadata the title becomes the item title, two line separators and the song title, and
        // the shoutcast block has five lines: status, current and unique listeners, peak, maximum
        // and bitrate.
        final String shoutcast;
        // The empty result is compared by reference with the value TrackInfo2.empty() returns;
        // that value and null both take the plain branch with no shoutcast block.
        if ((result != null) && (result != TrackInfo2.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Hit" give "Radio", a blank line, then
            // "Hit"; an empty song title leaves just "Radio".
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are blanked on every call so values from a previous track never
        // carry over; showTrackTags fills them afterwards.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's own playlist;
     * otherwise the play button shows, so playback of a different playlist still offers play here.
     */
    private void updatePlayButtons(final boolean playing) {
        // Example: the service is playing another screen's playlist, so isPlayingPlaylist is
        // false, showPause is false and play stays visible.
        final boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static and given the activity so the background task can call it. A null or empty name, or
     * no bound cache service, counts as not cached; otherwise the cache service's path for the
     * name is checked on disk.
     */
    private static boolean isFileCached(final Radio99435 activity, final String name) {
        return (activity.cacheService != null) && (name != null) && (name.length() > 0)
                && new File(activity.cacheService.getFilePath(name)).exists();
    }

    /**
     * A null url counts as not new, so a live stream without a uri goes straight to the plain info
     * dialog.
     */
    private boolean isNewHtml(final String url) {
        // The URL is new if it does not match the last one rejected as invalid.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Changing a system sound needs the write-settings permission, which cannot be requested in
     * place. After the user confirms, the system settings screen for this package opens, and
     * onActivityResult with request 50 resumes the stored request if permission was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Save the request and the item index so we can continue if we get permission(s).
        permissionRequest = requestCode;
        permissionItemIndex = position;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show settings controlled by this URI (package).
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // own switch.
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        // Request code 50 is the value onActivityResult tests to recognise this
                        // return.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                permissionRequest = -1;
                permissionItemIndex = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    // Make the playlist the one the audio service uses, keeping the service's current track.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. With no service
        // playlist the new one is handed over directly; otherwise the current track is carried
        // over first.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist does not match the one currently shown, it is
                // replaced only if it is the same list as the new one; a service playing some
                // other list keeps it and this method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current. Otherwise the current item is searched for in
                    // the new playlist, first as an item and then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when no index mapping ran, so the list shows
                // playing or paused correctly on its first draw.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new playlist replaces the service's one, and the player type is set to the same
            // value the other handoffs here use.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is created and reused, and later calls just change its text, so quick
     * messages replace each other instead of queuing up.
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

    private void applyThemeColor(final int color) {
        // -1 asks for the text color of the toolbar theme. If that theme attribute does not
        // resolve, themeColor keeps its previous value.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }
        // The tint starts equal to the color and is replaced by the theme's secondary color when
        // the toolbar theme resolves.
        themeTint = themeColor;
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and paints it in the given color, so the play, pause
            // and stop icons match the toolbar text.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream, and for a ringtone that the device has a phone. The first
     * failed check shows a long toast and stops; if all pass, SetRingtoneService does the work.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type requires a phone; notification and alarm sounds
                    // continue on devices without one.
                    if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the RingtoneManager type travel as extras;
                    // SetRingtoneService reports back with the RINGTONE_SET or ERROR broadcast
                    // registered in onStart.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the playlist, then starts the play action for it when the adapter has an
     * item there and the service is connected. If the connection is not bound yet it binds, and
     * onServiceConnected refreshes the now-playing UI.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // The index is set before the handoff so the service starts from this row and the list
            // highlights it even if no playback starts.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Both an item at this adapter position and a connected service are needed; otherwise only
        // the index changes and nothing plays.
        if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying write the new track's title,
            // since it fills the title only while titleView is null.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The text is remembered in statusText even when the view cannot be found, so it is still
     * saved in onSaveInstanceState.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM, since any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int stringId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist by expansion: a fresh expander sets the key, source, shuffle mode,
     * repeat mode and id, the built playlist is registered with the manager, and the EXPAND
     * request points at the four track resource arrays. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99435_PlaylistManager.class);
        // The expander here sets only identity and modes, not tracks; the manager is given the
        // resource arrays in the intent extras instead.
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Radio99435/radio_playlist_17";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        // Registered before startService so the manager already holds this playlist when the
        // request arrives.
        Radio99435_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99435_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99435_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99435_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99435_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99435_playlist.json");
        // The manager saves the result itself after expanding, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner shows at once, or is deferred until the options menu exists.
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and then runs the same auto-play check as
     * onServiceConnected, for the case where the playlist arrives after the service connection. It
     * returns early without a recycler.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built once with this activity as all three listeners; later calls just
        // swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99435));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState, so a reload keeps the user's place.
        restoreListState();
        // The same start rule as onServiceConnected: stopped, or paused on a different playlist. A
        // requested track is consumed even if it cannot start.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file, separate from the activity's getPreferences file, that holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without it the activity's playlist, then the service, then
     * SEQUENTIAL supply the mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getAudioPrefs();
        final String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException for an unknown name, so the stored string
        // must be a ShuffleMode name; setPlaylistMode writes mode.name() to keep it that way.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Example: nothing saved, no playlist yet and no service connected gives SEQUENTIAL.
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
     * Reads the activity-private preferences; with no saved row the list scrolls to row 0.
     */
    private void restoreListState() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The key matches the one written by saveListState.
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * that is stored as 0. The playlist's player state and current track are saved alongside it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // row under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this screen's, in any playback state;
     * most UI updates from the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 apps did not need this runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when the telephony service reports PHONE_TYPE_NONE, as on devices without
     * a phone radio.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        }
        else {
            // Play it safe and show ringtone options if we are unable to get the TelephonyManager.
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator. If the menu is not
     * built yet, startProgressWhenReady records the request and onCreateOptionsMenu replays it;
     * the flag is saved across recreation.
     */
    private void showRefreshSpinner() {
        final boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start the spinner once the menu item exists.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when the service holds this
     * playlist. An inactive service shows "0:00".
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The now-playing text is written only when the title view has been forgotten, by
                // onStop or playTrack, so a broadcast-set title is not overwritten on every call.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The first progress tick is posted here; progressUpdater then keeps itself going
                // while playback lasts.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the same JSON file loadPlaylist reads. The PLAYLIST_SAVED
     * broadcast that follows needs no UI change.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.action.SAVE", null, this,
                Radio99435_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99435_playlist.json");
        // The playlist object is passed to the manager through its static setter before
        // startService, so the save request finds it there.
        Radio99435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are dropped before playTrack, which would otherwise set an invalid index
     * on the playlist.
     */
    @Override // item click listener
    public final void onItemClick(final int position) {

        // If we are somehow passed an illegal position, ignore it.
        if (position < 0) {
            return;
        }

        // Start playing this item.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back through getGroupId and getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info, group 6, is offered only when the row holds an item; other entries
                // depend on the allowed flags.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the options we support.
            if (ringtoneAllowed && isPhoneAvailable()) {
                // The ringtone entry also needs a phone, matching the check in setAsRingtone.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99435_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Called when the user gives (or denies) permission to change system settings.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 returns from the write-settings screen. If permission is now granted and a
        // request is pending, the storage permission step follows; otherwise the pending pair is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set, which they are together, or there is nothing to resume.
                if ((permissionRequest != -1) && (permissionItemIndex != -1)) {
                    checkPermissionThenSet(permissionRequest, permissionItemIndex);
                }
            }
            else {
                // Write setting permission has not been given. Clear our permission variables.
                permissionRequest = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands the playlist to the service and starts its current track with the player
            // type extra; nothing happens while the service is not connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Launch the audio service and play the current track in the playlist.
                    final Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Without a playlist the index defaults to 0.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track; otherwise
                // only the playlist's selection moves and the list redraws, with no playback
                // started.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // Switch to the previous item in the playlist.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next follows the same rule as previous, using a manual advance when the service
                // is not playing this playlist.
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Switch to the next item in the playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle the state of shuffle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // getShuffleMode reads the saved preference first, so the toggle follows the
                    // stored mode, not just the playlist field.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Step to the next repeat mode.
                final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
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
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position chosen in onCreateItemContextMenu; -1 means no row and
        // goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a sound, 4 shares, 6 opens track info, and 11 to 19 handle download,
        // cache and playback actions for the row.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Load the track info behind a progress dialog.
                        trackInfoItem = selectedItem;
                        // trackInfoItem must be set before showDialog(3), since onPrepareDialog(3)
                        // reads it to start the lookup and removes the dialog when it is null.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // The write-settings permission is checked first; only then does
                    // checkPermissionThenSet handle storage and call setAsRingtone.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Create a sentence we will show in the message.
                            String description = describeTrack(selectedItem);
                            // An empty description falls back to the accent color's label so the
                            // shared text is never empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AccentColors.getLabel(this, accentColor));
                            }

                            // Create an intent to send the message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            // There's nothing to share.
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // There's no playlist to get information from.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    // Download the item, then start the audio service to play it.
                    final AudioItem track = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be fetched; any other
                    // row is ignored.
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        // IdGenerator supplies a distinct request code so this PendingIntent is
                        // not merged with an earlier one built from an equal intent.
                        final int intentId = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = track.title;
                        final Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99435_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads this playlist's
                        // file, so the service can rebuild the playlist when the download starts
                        // playback.
                        final Intent playlistIntent = Radio99435_PlaylistManager.createLoadIntent(
                                this, "Radio99435_playlist.json");
                        final int requestCode = IdGenerator.next();
                        intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio99435.this, requestCode, playlistIntent, 0));

                        // The play request is wrapped as a PendingIntent for the cache service,
                        // which fires it once the download ends; a null result shows an error
                        // toast.
                        final PendingIntent pi = PendingIntent.getService(Radio99435.this, intentId, intent, 0);
                        if (pi != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD action carrying the uri,
                            // auto-play and the play intent.
                            if (cacheService != null) {
                                // Start the download, which will start the audio service when it's finished.
                                cacheService.downloadFile(track.uri, false,
                                        true, pi);
                            } else {
                                final Intent downloadIntent
                                        = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    // Download without playing: the same eligibility test as group 11, with
                    // AUTOPLAY false when the request goes through an intent.
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        }
                        else {
                            final Intent downloadIntent
                                    = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the selection is ignored.
                if ((playlist != null) && (cacheService != null)) {
                    // Tell the cache service to cancel this download.
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause is sent only when this row is the current track of the service's playlist,
                // so pausing an unrelated row cannot stop other playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // The current track is stopped first and its cache size reset to 0; for other
                    // rows only the size is reset, which needs the bound cache service, and the
                    // list redraws only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent
                                    = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else {
                            // Tell the cache service to delete this persistent file.
                            cacheService.deleteDownloadedFile(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard inside it skipped the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass runs first, so the views looked up below must already be in place when it
        // returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99435_activity_title);

        // Inflate the player controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            // If inflation yields nothing the stub is hidden so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the button click listeners.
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

        // The recycler is assumed to be present in the layout; the next line uses it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The size of the list items won't change.
        recyclerView.setHasFixedSize(true);

        // Set up the list layout.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The default accent color is looked up only while no color has been set.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Restore the saved state, if any.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // An item still waiting for track info means the progress dialog was up, so it counts
            // as showing info, which affects the playlist age chosen below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we got an intent telling us to start playing immediately.
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a notification launch is remembered so it does not
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing once bound to the service only when freshly created.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, no new request is made; the result
        // arrives through the receiver registered in onStart.
        if (!Radio99435_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load a saved expandable playlist, or build a static one from the resource data.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99435_track_types, R.array.Radio99435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the oldest saved playlist accepted; 0 is passed when
                // track info was showing or being fetched.
                final long maxPlaylistAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Load the playlist from resources.
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Radio99435/radio_playlist_17";
                final Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Radio99435_track_files, R.array.Radio99435_track_titles,
                        R.array.Radio99435_track_descriptions, R.array.Radio99435_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The static playlist is built synchronously from the four arrays and shown at
                // once, with no manager involved.
                playlist = expander.build();
                updateList();
            }
        }
        else {
            // Only a fresh start decides expandability here; a recreated activity already restored
            // it and needRefreshAction from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99435_track_types, R.array.Radio99435_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99435_PlaylistManager.isExpanding(this)) {
                // Show the progress indicator on our refresh action.
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parent);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when there is no default display.
            lastRotation = display.getRotation();
        }

        // Set up the theme color for this activity.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        // Id 2 is the track info dialog and id 3 the lookup progress dialog; other ids go to the
        // superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                // Closing the dialog with OK or back both clear the flag, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // A cancelled lookup stops its task, forgets the item and discards the
                        // progress dialog; if no task is set, the dialog is just cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The item is forced to show on the toolbar with the share icon.
        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; otherwise it is removed and
        // refreshItem is cleared so the spinner helpers skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the spinner if it was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass overload is given the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parent);
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task if it is running.
        if (infoTask != null) {
            // Cancelling stops a lookup from posting dialog work to a destroyed activity; the
            // service reference is dropped as well.
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the reload so updateList can scroll back to it
            // afterwards.
            case R.id.refresh:
                // Remember our list position.
                saveListState();

                // Reload the playlist.
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share: {
                // Share what we're playing.
                String listeningToString = "";

                final AudioService service = audioService;
                // With an active service the now-playing text is shared unless it is empty or just
                // the no_track string; a shareable current item adds its uri after a space.
                if ((service != null) && service.isActive()) {
                    final String playingTitle = service.getNowPlayingText();
                    if ((playingTitle != null) && (playingTitle.length() > 0) &&
                            (!playingTitle.equals(getString(R.string.no_track)))) {
                        listeningToString = getString(R.string.listening_to, playingTitle);
                    }

                    // If the item shows its file name / URL, add it to the message.
                    final AudioItem currentItem = service.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (listeningToString.length() > 0) {
                            listeningToString += " ";
                        }
                        listeningToString += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without an active service the playlist's current item is described instead,
                    // if one is selected.
                    listeningToString = describeTrack(playlist.getCurrentItem());
                }

                // Nothing to describe falls back to the accent color's label, as in the
                // context-menu share.
                if (listeningToString.length() == 0) {
                    listeningToString = getString(R.string.listening_to,
                            AccentColors.getLabel(this, accentColor));
                }

                // Create an intent to send the message
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // handled stays false for the two shuffle items, so they are also passed on to the
                // superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Handled by this menu handler or by the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved every time the activity leaves the
        // foreground.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showDialog, not only when the dialog is built. Id 2 binds the saved
        // strings; id 3 starts the lookup for trackInfoItem.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Bind the item contents to the dialog layout.
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title));
                }

                // Show the artist string only if non-empty.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field has a heading, a divider line and a text view; all three are shown or
                // hidden together, so empty fields leave no gap. Artist, album, year, shoutcast
                // and description follow the same pattern.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the album string only if non-empty.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the year string only if non-empty.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the shoutcast text only if non-empty.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the description only if non-empty.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // With no item there is nothing to look up and the progress dialog is removed in a
            // post.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream gets its server metadata unless its uri last failed. An asset is
                // read from the app's assets and any other item from its file or stream; the file
                // lookups report tags through showTrackTags.
                if (item.type.isLiveStream()) {
                    // Only look up the URL if it was not rejected already.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(final TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            // The stream's own url back means no answer came, so it may be tried
                            // again and the item is shown alone. Anything else marks the url as
                            // bad, so the next lookup is skipped, and the error is shown.
                            @Override
                            public void onError(final String url) {
                                if ((url != null) && url.equals(item.uri)) {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                                else {
                                    lastBadHtml = item.uri;
                                    showTrackInfoError();
                                }
                            }
                        };
                        // The task is kept in infoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        final StreamMetadataTask htmlLoader = new StreamMetadataTask(listener);
                        infoTask = htmlLoader;
                        htmlLoader.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Read track info from an asset, or else from the file or stream.
                    trackInfoItem = item;

                    // Both callbacks run showTrackTags or showTrackInfoError, which post their
                    // dialog changes to the handler.
                    final TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public void onComplete(final String artist, final String album, final String year, final String html) {
                            showTrackTags(item, artist, album, year);
                        }

                        @Override
                        public void onError(final String html) {
                            showTrackInfoError();
                        }
                    };

                    // Assets are opened here and the descriptor is passed to the task, so a
                    // missing asset is caught before any task runs.
                    if (item.isAsset()) {
                        final AssetInfoTask assetFetchTask = new AssetInfoTask(listener);
                        infoTask = assetFetchTask;

                        try {
                            final String assetsURI = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            final String fullAssetURI = (folder != null) && (!"".equals(folder))
                                    ? folder + "/" + assetsURI : assetsURI;

                            // Start a reader for the asset.
                            assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetURI)});
                        } catch (final IOException e) {
                            // openFd throws IOException, for example when the asset is missing;
                            // the item is then shown with no tags instead of an error.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Try to read track info from the file or stream.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Nothing to look up.
                if (handler != null) {
                    // Posted so the dialog removal happens after the current show cycle finishes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which an interrupted request produces, counts as denial;
                // a grant resumes the stored row with the matching sound type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Continue on with the process of setting the ringtone the user selected.
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Continue on with the process of setting the notification sound the user selected.
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Continue on with the process of setting the alarm sound the user selected.
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear our permission variables.
        permissionRequest = -1;
        // Cleared after every result, granted or not, so a later request starts clean.
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist should be refreshed, do so.
        if (playlistExpandable) {
            AdManager.refresh();

            // Only expandable playlists are refreshed on return. An EXPANDED status asks for a new
            // expansion, SAVED reloads the file with a 24-hour limit, and any other status does
            // nothing.
            final PlaylistStatus status = Radio99435_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item we're getting info about.
        if (trackInfoItem != null) {
            // The pending lookup item is saved so onCreate can tell the progress dialog was up.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save some track information.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Remember the type of playlist (static vs. dynamic) we were showing.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The podcast player-type preference is read each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor already binding; the START action and player
        // type travel with the bind intent.
        if ((!serviceBound && !serviceBinding)) {
            serviceBinding = true;

            final Intent audioIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind was refused, and that value decides whether
            // onStop unbinds.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service broadcasts.
        if (audioReceiver == null) {
            // The null checks keep each receiver registered once; onStop unregisters them and
            // clears the fields so the next start registers fresh ones.
            final IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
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

        // Register a receiver for ringtone broadcasts.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver for the playlist manager.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the title, time and buttons up to date when the service is already connected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already busy with it.
        if (playlistExpandable && !Radio99435_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding it.
            savePlaylist();
        }

        // Stop syncing with the cache service.
        if (cacheTask != null) {
            // The running sync is cancelled so it cannot notify the adapter after the activity
            // stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening to the audio player service.
        if (serviceBound || serviceBinding) {
            // Unbinds a completed or pending connection. serviceBinding is reset so that onStart
            // binds again.
            unbindService(audioConnection);
            // Unbinding covers both a completed and a pending connection; both flags are reset so
            // onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister listeners for broadcasts.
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

        // Stop blinking; the connection made in onStart starts it again while paused.
        if (blinkTimer != null) {
            // The label is left visible so it is not stuck hidden when the activity returns.
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Forget our views.
        titleView = null;
        // Both view references are dropped; setTrackTitle finds the title view again, and
        // updateNowPlaying uses the null title view to rewrite the title.
        seekBar = null;

        // Collapses the spinner and clears any deferred start request.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColorFromSwatch, final int themeBgColor) {
        // -1 means no swatch color, and the controls keep their background; the theme color is
        // applied either way, with -1 again meaning derive it from the toolbar theme.
        if (bgColorFromSwatch != -1) {
            toolbarColor = bgColorFromSwatch;

            // Set the background of the play buttons to match the new palette swatch.
            final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Show the theme color on our buttons.
        applyThemeColor(themeBgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String broadcastAction = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    /**
     * Reacts to playlists loaded, expanded or saved by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: a loaded or expanded playlist replaces the shown one, a
         * failed load triggers expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String broadcastAction = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one shown before this load; a service without a playlist also
                // qualifies.
                final boolean switchToCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The saved repeat mode, defaulting to OFF, and the saved shuffle mode are applied
                // to the new playlist, since the manager builds it with its own modes.
                final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, the same place
                // savePlaylist and refreshPlaylist put theirs.
                final Playlist loadedPlaylist = Radio99435_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The service is synced first so the list then draws the carried-over current
                    // index, and the playlist is saved after being shown.
                    syncPlaylistWithService(playlist);

                    // Show the playlist.
                    updateList();

                    // Persist the new playlist.
                    savePlaylist();

                    // When the service had no playlist or held the previous one, it is pointed at
                    // the new object.
                    if (switchToCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If we are playing our playlist and it's paused, blink.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays by
                // expansion.
                refreshPlaylist();
                return;
            }
            if ("com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                // Same steps as the load branch, without saving, since the expand request already
                // asked the manager to save; the spinner is hidden afterwards even when no
                // playlist came back.
                final boolean switchToCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Radio99435_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncPlaylistWithService(playlist);

                    // Show the playlist.
                    updateList();

                    if (switchToCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            if (!"com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)
                    && "com.ixlevan.usaclassicrock.Radio99435.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // For ERROR, the STATUS extra must name a PlaylistStatus, since valueOf throws on
                // an unknown name; only ERROR_EXPANDING changes the UI, by stopping the spinner.
                final String status = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the player controls from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every audio broadcast is ignored unless the service is playing this activity's playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String broadcastAction = intent.getAction();

            // Only react if we are playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                final String state = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button appears while the track is still preparing, so a tap
                        // can cancel it.
                        updatePlayButtons(true);

                        // Stop blinking and show the time.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Start at zero.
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
                        updatePlayButtons(false);

                        // Stop blinking and show the time.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If we were playing anything before, empty out the title.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // The title is blanked after playback stops, unless it already shows
                            // the no_track string.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing restarts the progress ticks through updateNowPlaying and shows
                        // the pause button.
                        updateNowPlaying();
                        updatePlayButtons(true);

                        // Stop blinking and show the time.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows play and starts the blink; onServiceConnected restarts it
                        // after a rebind.
                        updatePlayButtons(false);

                        // Blink the time while paused.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows redraw and the cache sync runs again, so each
                // row's cached state follows playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; the seek bar moves only when it has
                    // been found, the label in both cases.
                    final int seekPos = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    // Show it as, e.g., 5:42 (5 minutes 42 seconds).
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                    return;
                }
                final int seekPos = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPos));
                return;
            }
            if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String nowPlayingString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty one is blanked when the
                // service has stopped and the title still shows a real track.
                if ((nowPlayingString == null) || (nowPlayingString.length() == 0)) {
                    nowPlayingString = getString(R.string.no_track);
                }
                else {
                    // If we are stopped and the previous track was valid, use an empty string.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingString = "";
                    }
                }

                setTrackTitle(nowPlayingString);
                return;
            }
            if (!"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(broadcastAction)
                    && "com.ixlevan.usaclassicrock.broadcast.ERROR".equals(broadcastAction)) {
                // Show the error message the player reports.
                final String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                // The player's error message replaces the title; a broadcast without a message
                // changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
