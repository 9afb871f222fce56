/*
 * Runs a radio playlist screen: it builds the track list from resource arrays or asks a playlist
 * manager service to load or expand a saved copy, shows it in a RecyclerView, and turns button,
 * menu and context menu choices into intents for a bound audio service and an audio cache service.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * list, cancels work, unbinds and unregisters them. The service references are therefore usable
 * only between those two calls. The playlist field is shared by the list adapter, the service and
 * the cache sync task. Permission requests carry their state across callbacks in pendingType and
 * pendingIndex, and track info lookups carry theirs in pendingTrackInfo.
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

public class Radio99427 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker for all instances of this activity; isParentReachable asks it with the fixed key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * The one file name passed to the playlist manager for loading, expanding and saving, and to
     * createLoadIntent on the download-then-play path, so all of them read and write the same
     * stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio99427_playlist.json";
    /**
     * Merged into the cache service when it connects, after the service has been pointed at
     * CACHE_PATH.
     */
    private static final String CACHE_FILENAME = "Radio99427_cache.dat";
    private static final String CACHE_PATH = "audio_cache.dat";

    /**
     * Set true when the system asks for a retained non-configuration instance and reset to false
     * in onPause.
     */
    private boolean configRetained;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * cleared by a disconnect or by the unbind in onStop, so onStart binds only when it is false.
     */
    private boolean cacheBound;
    /**
     * The single cache sync task in flight. startCacheSync cancels any earlier one before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu holds one. It stays null until onCreateOptionsMenu
     * runs, and is set back to null when the refresh action is removed, which is why
     * startRefreshing can only record a request while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh that was requested before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved and restored with the instance state so a recreated activity
     * shows the progress again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
     * can be expanded and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment track info is ready until the info dialog is closed or cancelled.
     * onPrepareDialog fills dialog 2 only while it is true, and onSaveInstanceState reads the
     * dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. It may be null until a resource build or a playlist manager load
     * finishes, and it is replaced by the service's own object in onServiceConnected when both are
     * the same list, and by the manager's current list on a loaded or expanded broadcast.
     */
    private Playlist playlist;
    /**
     * -1 means unset; onCreate replaces it with AccentColors.getDefault, and share text falls back
     * to the label AccentColors gives for this value when no track text is available.
     */
    int accentColor = -1;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission request is outstanding, and
     * -1 otherwise. The same number is used as the runtime permission request code, which is how
     * onRequestPermissionsResult tells the three sound types apart.
     */
    private int pendingType = -1;
    /**
     * Playlist row the pending sound request applies to; reset to -1 together with pendingType
     * whenever a request finishes, is denied or is dismissed.
     */
    private int pendingIndex = -1;
    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused by showToast, so each call updates the same
     * Toast's text; the error messages elsewhere build their own Toasts instead.
     */
    private Toast toast = null;
    /**
     * Direct reference taken from the binder in onServiceConnected and cleared in onDestroy.
     * Click, menu and broadcast handlers check it for null because they can run before the
     * connection arrives or after the activity is destroyed.
     */
    private AudioService audioService;
    /**
     * Null until the cache service connects; the download, delete and play-after-download paths
     * fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * Opaque-leaning white (alpha 0xdf of 0xff) until applyToolbarTheme replaces it with a theme
     * or swatch color.
     */
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection arrives, while serviceBinding marks a
     * bindService call already made; onStart checks both so a bind still in flight is not started
     * twice.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call for the audio service and cleared only by the unbind in
     * onStop.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide both which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them. With the values they start with, only the share
     * entry is added besides track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick, so
     * the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart stop a second registration of the same kind.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only; set in onCreate, before onStart registers receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the activity is constructed, so posts run on the main thread; the show methods
     * post to it so that dialog work from task callbacks happens there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by refreshList or by onServiceConnected, whichever first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification. It lets track 0 start
     * once when no explicit track was requested, and is cleared as soon as that decision is made.
     */
    private boolean autoPlayPending;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled with the track fields in
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Values shown by dialog 2. Any null or empty field hides that row's heading, divider and
     * text, and all of them are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the view only when saving
     * while the dialog is showing, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog is fetching; non-null means a lookup is pending. It is
     * saved as a Parcelable, and after recreation onCreate treats its presence as a running fetch.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running info lookup, cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by each show method.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata request failed, saved and restored under
     * LastBad7Html; isNewHtml refuses another request for that same URI.
     */
    volatile String lastBadHtml;

    // components of main UI that need to be updated during activity life cycle
    private TextView trackTitleView;
    /**
     * Views found lazily by id and cached. trackTitleView is dropped in playTrack and onStop, and
     * seekBar in onStop, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Computed from the track type and file arrays and saved with the instance state; it decides
     * whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * Connection for the playback service. On connect it stores the service, syncs the controls,
     * starts blinking for a paused session of this list, settles which playlist object both sides
     * use, and consumes any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the null checks below allow get()
            // to return nothing.
            ServiceBinder binder = (ServiceBinder) service;

            // Keep a reference to the audio service for direct access
            audioService = (AudioService) binder.serviceRef.get();

            // Marked bound before syncPlayerState so the state sync and later clicks see a usable
            // connection.
            serviceBound = true;

            // Sync current track/position/playing state
            syncPlayerState();

            // Blink the time display while paused
            if (audioService != null)
            {
                // Blinking starts only when the service is paused on this same list; a paused
                // session of another list leaves the time display steady.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // If a playlist was passed to the activity, and no playlist was already playing,
            // switch to the new playlist. If the same playlist was already playing, just bind
            // to it.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no list, or an empty one, is given this activity's list. A
                    // service holding a different non-empty list is left as it is, so switching
                    // lists happens only when a track is played.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        // Adopting the service's instance means the activity and the service share
                        // one object, so index and state changes the service makes appear in the
                        // list without copying.
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // Ensure playlist reference is current
                            playlist = servicePlaylist;

                            // The same two settings are applied at each place where this activity
                            // hands the service a list or starts a track.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // Ensure current track is up to date in track adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // A requested track plays only if the service is stopped, or paused on a
                    // different list. Either way the request is used up, so refreshList will not
                    // repeat it. Example: service paused on this list and autoPlayTrack 5 gives no
                    // playback and autoPlayTrack -1.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
                            playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
                            playTrack(0);

                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; a later onStart binds again once serviceBinding is
            // also clear.
            serviceBound = false;
        }
    };

    // Audio cache service connection object
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // Keep a reference to the audio cache service for direct access
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // The file path is set before the stored cache is merged, and the sync is started last
            // because CacheSyncTask captures audioCacheService when it is created, so it must come
            // after the field is set.
            audioCacheService.switchToFile(CACHE_PATH);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadAction = null;
        }
    };
    private AudioCacheBinding loadAction;

    // Timer for animating the blinking "time"
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position and reposts itself after 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop after one more tick. A position of -1 means no
     * position and shows 0:00. Without a seek bar it posts on the time view instead.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }

                    // Re-run after 1 second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // Re-run after 1 second
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1975"
     * gives "Song (A, 1975)". When showsUri() is true, " " plus the URI is appended. Without a
     * title, the URI is used on its own. Without either, the result is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String trackName = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistFound = (artist != null && artist.length() > 0);
                boolean albumFound = (album != null && album.length() > 0);
                boolean yearFound = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is present.
                // Examples: album B only gives "Song (B)", year only gives "Song (1975)", artist A
                // with album B gives "Song (A, B)".
                if (artistFound || albumFound || yearFound)
                {
                    trackName = title + " (";

                    if (artistFound)
                    {
                        trackName += artist;

                        if (albumFound)
                            trackName += ", " + album;

                        if (yearFound)
                            trackName += ", " + year;
                    }
                    else if (albumFound)
                    {
                        trackName += album;

                        if (yearFound)
                            trackName += ", " + year;
                    }
                    else if (yearFound)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }
                else
                {
                    trackName = title;
                }

                // Whether the URI is added depends on item.isShareable(). Example: a shareable
                // "Song (A, 1975)" with URI u becomes "Song (A, 1975) u".
                if (item.isShareable())
                {
                    String trackUri = item.uri;

                    if (trackName.length() > 0)
                        trackName += " ";

                    trackName += trackUri;
                }
            }
            else
            {
                // An untitled item falls back to its URI without the isShareable check; a null or
                // empty URI leaves the text empty.
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0)
                    trackName = item.uri;
            }
        }

        // The result is wrapped in the listening_to format, unless trackName is empty.
        if (trackName.length() == 0)
            return "";

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Records the request first, because both the rationale dialog and the system permission
     * prompt report back later. If storage permission is already granted, the sound is set at once
     * and the record is cleared; types other than 1, 2 and 3 then do nothing.
     */
    private void applyWithStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Shown only when the system says an explanation is due; the request waits for OK,
                // while Cancel, back, an outside tap or any other button drops the pending record.
                showPermissionDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    // Uses the field rather than the parameter because the
                                    // listener runs later; the code doubles as the sound type that
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions
                                    (
                                        Radio99427.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType
                                    );
                                    break;
                                }
                                case Dialog.BUTTON_NEGATIVE:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation is due, so the prompt appears directly; the type is the request
                // code here too.
                ActivityCompat.requestPermissions
                (
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
                );
            }
        }
        else
        {
            // Already granted: the type maps to a RingtoneManager constant. Example: 2 sets a
            // notification sound.
            switch (type)
            {
                case 1:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved list file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
     * NOT_LOADED leads to a full expand. The maximum age is passed for the manager to apply;
     * callers here pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.action.LOAD",
            null, this, Radio99427_PlaylistManager.class);

        intent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );

        intent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
        );

        // Started, not bound, so the load can finish even if this activity stops first; the
        // receiver is registered only between onStart and onStop.
        startService(intent);
    }

    /**
     * Turns stream status into the fields of dialog 2 and shows it on the main thread. Passing the
     * exact object TrackInfo2.empty() returns, or null, shows only the item title; the comparison
     * is by reference.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Clearing these first marks the lookup finished, so a later prepare of dialog 3 finds
        // nothing pending and only dismisses itself.
        metadataTask = null;
        pendingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3); // Dismiss "Retrieving track info" dialog

                    String trackText;
                    String shoutcastText;

                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = trackInfo.getSongTitle();

                        trackText = item.title;

                        // A non-empty song title follows the item title after a blank line.
                        // Example: item "Rock FM" with song "Hit" gives "Rock FM", an empty line,
                        // then "Hit".
                        if (songTitle.length() > 0)
                        {
                            trackText += lineSeparator;
                            trackText += lineSeparator;
                            trackText += trackInfo.getSongTitle();
                        }

                        // A status of 0 picks the offline string and any other value the online
                        // one; the listener counts and bitrate are formatted into their string
                        // resources, one per line.
                        shoutcastText =
                            getString(trackInfo.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    }
                    else
                    {
                        trackText = item.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are blanked so dialog 2 hides those rows for streams
                    // and shows the status block instead.
                    trackTitle = trackText;
                    trackShoutcast  = shoutcastText;
                    trackArtist     = "";
                    trackAlbum  = "";
                    trackYear       = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;       // Start at the top of the document

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    // A file's tags: the item's title and description with its artist, album and year.
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year)
    {
        metadataTask = null;
        pendingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3); // Dismiss "Retrieving track info" dialog

                    // Same steps as showTrackInfo but for file tags: the status text is blanked so
                    // that row hides, and the artist, album and year rows show when non-empty.
                    trackTitle = item.title;
                    trackShoutcast = "";
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    // The lookup failed: the progress dialog gives way to the failure message, dialog 4.
    private void showTrackInfoError()
    {
        metadataTask = null;
        pendingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3); // Dismiss "Retrieving track info" dialog
                    showDialog(4);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be two different
     * objects, then stores its name under PLAYLIST_MODE. getPlaylistMode reads that key first, so
     * the stored value decides the next toggle and the mode of later loaded or expanded lists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set up- or shuffled-order playlist
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Store playlist mode
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString
                (
                    "PLAYLIST_MODE",
                    shuffleMode.name()
                );

                // commit writes synchronously, so the stored mode is in place before any reload
                // triggered afterwards reads it.
                editor.commit();
            }
        }

        // A null or empty message shows nothing, which the options menu paths use to change the
        // mode silently.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Unlike the shuffle mode, the service receives the repeat mode through setRepeatMode. The
     * stored REPEAT_MODE value is later applied to every list that PlaylistManagerReceiver loads
     * or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Store repeat mode
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString
                (
                    "REPEAT_MODE",
                    repeatMode.name()
                );

                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog
    (
        String permissionText,
        DialogInterface.OnClickListener optionClickListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        (new AlertDialog.Builder(this))
            .setMessage(permissionText)
            .setPositiveButton(android.R.string.ok, optionClickListener)
            .setNegativeButton(android.R.string.cancel, optionClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Playback counts only when the service is on this
     * list, so while another list plays, play stays visible. Example: playing true with a
     * different service list shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        // PLAY button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));

        // PAUSE button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
    }

    /**
     * Asks the cache service for the full path of the cached name and checks that the file exists.
     * It is false without the cache service or with a null or empty name. CacheSyncTask calls it
     * from its background pass, so the file check runs off the main thread there.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URI or for the URI that last failed. Example: after stream u fails, asking
     * again for u returns false until another stream's failure replaces lastBadHtml.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult rechecks canWriteSettings and continues to
     * applyWithStoragePermission, so storage permission is asked for second.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            // The package URI limits the settings screen to this application's own
                            // toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri packageUri = Uri.parse("package:com.ixlevan.usaclassicrock");

                            intent.setData(packageUri);
                            startActivityForResult
                            (
                                intent,
                                50
                            );
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    // Bring a newly loaded playlist in line with the state of the playlist in the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.isDebugEnabled();

                // A service list that matches the current playlist keeps its index as it is.
                // Otherwise only a service list that is the same as the new one gets its index
                // carried over, and a different one returns here, leaving the service with its own
                // list.
                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service list's index is trusted only when it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI. Example: the service plays X, and the new
                    // list holds X at row 2, so row 2 becomes current.
                    int newIndex = audioServicePlaylist.getCurrentIndex();

                    if (newIndex == -1 ||
                        !AudioItem.areSame
                        (
                            audioServicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem()
                        ))
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if (serviceCurrentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(serviceCurrentItem);

                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    // An index that is not valid, such as -1 when the item is not found, leaves
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }

                // The new list takes over the service's playback state along with the index.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no list yet, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and reused, so repeated messages replace each other in
            // the same Toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the text color comes from the theme named by the toolbar_theme
     * attribute, and stays at its previous value when that attribute is absent. The secondary
     * color is derived from the same theme, or equals the text color. The result tints play, pause
     * and stop and colors the title and time.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            // Use the text color of the theme set by the toolbar_theme attribute, if any
            int toolbarThemeResId = ThemeUtils.resolveAttr
            (
                this,
                R.attr.toolbar_theme
            );

            if (toolbarThemeResId != 0)
            {
                this.textColor = ThemeUtils.getTextColor
                (
                    ThemeUtils.getThemedContext(this, toolbarThemeResId)
                );
            }
        }
        else
            this.textColor = textColor;

        // Starts equal to the text color so it has a value even when no toolbar theme is set.
        this.secondaryTextColor = this.textColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr
        (
            this,
            R.attr.toolbar_theme
        );

        if (toolbarThemeResId != 0)
        {
            this.secondaryTextColor = ThemeUtils.getSecondaryColor
            (
                ThemeUtils.getThemedContext(this, toolbarThemeResId),
                this.textColor
            );
        }

        // Apply theme to play/pause, track title, time and stop
        //
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(this.textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(this.textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at that row, a non-live
     * item, and for ringtones a phone radio, showing a long Toast at the first failure. Only then
     * is the item, its folder and the type sent to SetRingtoneService, whose reply comes back to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        boolean sdLoaded = isExternalStorageMounted();

        if (sdLoaded)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    // A live stream has no file to copy, so it is refused for every sound type.
                    if (item.type.isLiveStream())
                    {
                        String typeText = getSoundTypeName(ringtoneType);

                        Toast.makeText
                        (
                            this,
                            getString(R.string.unable_to_set_live_stream, typeText),
                            Toast.LENGTH_LONG
                        )
                        .show();
                    }
                    else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText
                        (
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        )
                        .show();
                    else
                    {
                        // Notifications and alarms reach this point without the phone check; only
                        // ringtones need a phone radio.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra
                        (
                            "com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                        );

                        serviceIntent.putExtra
                        (
                            "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                        );

                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText
                    (
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    )
                    .show();
            }
            else
                Toast.makeText
                (
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                )
                .show();
        }
        else
        {
            String typeText = getSoundTypeName(ringtoneType);

            Toast.makeText
            (
                this,
                getString(R.string.unable_to_set_no_external_storage, typeText),
                Toast.LENGTH_LONG
            )
            .show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title and the
     * no_track comparisons stay current.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the row current, hands the list to the service and sends the service's play action
     * with the row index. Nothing is sent without a bound service or an adapter row at that index,
     * even though the list's current index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        // Set current track to trackIndex
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // The service must know the list before the play intent arrives, because the intent
        // carries only a row index.
        if ((currentItem != null) && (audioService != null))
        {
            // Ensure the service knows about the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent
            (
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Dropping the cached title view makes syncPlayerState look it up again and write the
            // service's now-playing text.
            trackTitleView = null;

            // Before the first connection the same intent is used to bind, and onServiceConnected
            // then syncs the controls; serviceBinding is set first so onStart does not bind a
            // second time.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Update play/pause button states and time display
                syncPlayerState();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String typeText;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeText = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException
                (
                    "Invalid type: " +
                    String.valueOf(ringtoneType)
                );
            }
        }

        return typeText;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventKey()
    {
        String eventKey = "Radio";

        eventKey = eventKey.toLowerCase() + "_event";

        return eventKey;
    }

    /**
     * Builds a playlist with the same key, id, source and modes as the resource build in onCreate,
     * makes it the manager's current list, and sends the resource array ids with a request to save
     * after expanding. The progress starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio99427_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio99427/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The list is handed over through a static setter on the manager rather than in the
        // intent, so it must be set before startService.
        Radio99427_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio99427_track_files
        );

        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio99427_track_titles
        );

        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio99427_track_descriptions
        );

        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio99427_track_types
        );

        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );

        // Saving is requested here, which is why the expanded broadcast handler does not save the
        // list itself.
        expandIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, restores the saved scroll
     * row, then consumes autoplay requests. Autoplay needs both a playlist and a bound service;
     * without the service the requests wait for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter
            (
                new PlaylistAdapter
                (
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio99427
                )
            );
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs after the adapter holds the list so the scroll target row exists.
        restoreScrollPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Auto-play only happens when the service is stopped, or paused on a different
                    // playlist. The requested track is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                }
                else
                {
                    // With no explicit track, track 0 plays on a fresh launch under the same
                    // stopped or paused-on-another-list rule.
                    if (!autoPlayPending)
                        return;

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                }

                // Cleared in both branches so the launch autoplay happens at most once.
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file, unlike getPreferences used for the scroll row, which is private to this
     * activity class; it holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored mode, then the current list's mode, then the service's, then
     * SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            String modeName = preferences.getString("PLAYLIST_MODE", null);

            if (modeName != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Defaults to row 0 when nothing has been stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int scrollPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }
    }

    /**
     * Called from onPause and before a manual refresh, so refreshList can bring the list back to
     * about the same row once a reload or expand finishes.
     */
    private void saveListState()
    {
        // Save first visible item (persistent)
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            int currentScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is -1, which is not a valid row to scroll to later.
            if (currentScrollPos == RecyclerView.NO_POSITION)
                currentScrollPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", currentScrollPos);

                    // Store player state and track index
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False while unbound or before a playlist exists. Button states, the broadcast receiver and
     * the previous and next buttons all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            return playlist.isSameAs(servicePlaylist);
        }

        return false;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API 23 writing system settings needs no separate grant, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; when no TelephonyManager is
     * returned, the phone counts as available.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                available = false;
        }

        return available;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            return true;
        }

        // Something else is wrong. It may be one of many other states, but all we need to
        // know is we can neither read nor write
        return false;
    }

    /**
     * Expands the refresh item's action view. Before onCreateOptionsMenu has captured the item,
     * the request is only recorded and replayed there.
     */
    private void startRefreshing()
    {
        // If menu item isn't ready yet, refreshing will begin when it is
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the recorded request as well, so a later menu rebuild will not restart the progress.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this list. An active service shows its position, with
     * -1 shown as 0:00, and starts the per-second updater while playing; an inactive one shows
     * 0:00. The title is written only when no title view is cached.
     */
    private void syncPlayerState()
    {
        // If the service is bound and playing the correct playlist...
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // Skipping this when a view is cached keeps broadcast-driven titles from being
                // overwritten on every sync.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Set current time position immediately
                int currentTime = audioService.getPosition();
                String formatted = currentTime != -1 ?
                    TimeFormatter.format(currentTime) : "0:00";

                setTimeText(formatted);

                // If playing, begin updating progress bar and position in real time
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            // Runs for both active and inactive services so the buttons always follow isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to write
     * PLAYLIST_FILENAME; the manager's saved broadcast is received but changes nothing here.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent
        (
            "com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.action.SAVE",
            null,
            this,
            Radio99427_PlaylistManager.class
        );

        savePlaylistIntent.putExtra
        (
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );

        Radio99427_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    @Override
    public final void onItemClick(int index)
    {
        String eventKey;
        String eventValue;

        // A negative row index is ignored; any other goes straight to playTrack.
        if (index < 0)
            return;

        playTrack(index);

        // Tracking event values
        eventKey = getEventKey();
        eventValue = getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row index and the group id carries the action, and
     * onContextItemSelected reads both back. Track info, group 6, appears only for an existing
     * item; ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An invalid row adds no entries and no header at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio99427_activity_title);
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
        return getResources().getStringArray
        (
            R.array.activity_000_classes
        );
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

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues to the storage permission step; otherwise the pending request is
     * dropped. The superclass receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean callSuper = true;

        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                        applyWithStoragePermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
            }
        }

        if (callSuper)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            String eventKey;
            String eventValue;
            Intent serviceIntent;

            // Play resends the list and its current row, with row 0 when there is no list; pause
            // and stop need only a bound service.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Ensure the service knows about the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    serviceIntent = new Intent
                    (
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    serviceIntent.putExtra
                    (
                        "com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );

                    serviceIntent.putExtra
                    (
                        "com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                        3
                    );

                    startService(serviceIntent);

                    // Tracking event values
                    eventKey = getEventKey();
                    eventValue = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent
                    (
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                // With no bound service these buttons do nothing and show no message.
                if (audioService != null)
                {
                    Intent intent = new Intent
                    (
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(intent);
                }
            }
            if (id == R.id.prev)
            {
                // Being on this list implies a bound service, so the service's previous action is
                // sent; otherwise only the list's own index moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent
                    (
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText
                        (
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        )
                        .show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent
                    (
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The MANUAL reason is passed so the list's advance behaves as a user skip
                        // rather than an end-of-track move.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText
                        (
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        )
                        .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle list order
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // getPlaylistMode reads the stored preference first, so the toggle follows the
                    // last stored mode even if a list's own mode differs.
                    String toastText = getString(R.string.audio_shuffle_is_on);

                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                }
                else
                {
                    String toastText = getString(R.string.audio_shuffle_is_off);

                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Move to next repeat mode (or first, if at last)
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
                // as OFF, so the first press gives ONE_TRACK.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String toastText = getString(R.string.repeating_current_song);

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        String toastText = getString(R.string.repeating_all_songs);

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        String toastText = getString(R.string.repeat_is_off);

                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row set when the menu was built; -1 passes the item to the
        // superclass.
        int index = item.getItemId();

        if (index != -1)
        {
            AudioItem audioItem;
            String eventKey;
            String eventValue;

            // Every handled group returns true below, even when its flag or a null check skipped
            // the action; only unknown groups reach the superclass.
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Each sound type acts only when its flag allows it. With write-settings
                    // already granted it goes straight to the storage step, otherwise the
                    // write-settings dialog comes first.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            applyWithStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }

                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            applyWithStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }

                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            applyWithStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }

                    break;
                }
                // The share text comes from describeTrack; the app label in the listening_to
                // format is used when the item has neither title nor URI.
                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem foundItem = playlist.getItem(index);

                            if (foundItem != null)
                            {
                                // describeTrack returns empty text when the item has neither
                                // title nor URI.
                                String trackName = describeTrack(foundItem);

                                if (trackName.length() == 0)
                                {
                                    String appLabel = AccentColors.getLabel(this, accentColor);

                                    trackName = getString(R.string.listening_to, appLabel);
                                }

                                // Start implicit intent to share audio
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else
                                Toast.makeText
                                (
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                )
                                .show();
                        }
                        else
                            Toast.makeText
                            (
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            )
                            .show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem foundItem = playlist.getItem(index);

                        if (foundItem != null)
                        {
                            // Storing the item before showDialog(3) lets onPrepareDialog pick it
                            // up and start the matching lookup.
                            pendingTrackInfo = foundItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                {
                    playTrack(index);

                    // Tracking event values
                    eventKey = getEventKey();
                    eventValue = getActivityTitleForAnalytics();

                    break;
                }
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean pauseThis = false;

                        // Pauses only when the row is the service's current track on this same
                        // list; any other row is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                                pauseThis = true;
                        }

                        if (pauseThis)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent
                            (
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(intent);
                        }
                    }

                    break;
                }
                // Stop follows the same rule as pause: only the current row of the list the
                // service is playing.
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean stopThis = false;

                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                                stopThis = true;
                        }

                        if (stopThis)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent
                            (
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );

                            startService(intent);
                        }
                    }

                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean removeThis = false;

                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                                removeThis = true;
                        }

                        // With a bound cache service both branches set the cached size to 0.
                        // removeThis stays false only when the row is not current and the cache
                        // service is unbound, and then no redraw follows.
                        if (removeThis)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            // Set remove flag for item in cache
                            if (audioCacheService != null)
                                audioCacheService.setItemSize
                                (
                                    playlist.getUri(index),
                                    0
                                );

                            removeThis = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize
                            (
                                playlist.getUri(index),
                                0
                            );

                            removeThis = true;
                        }

                        // Remove flag was set, so notify adapter to update track states
                        if (removeThis)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                // Starts a download of a downloadable, non-live item: a direct call when the cache
                // service is bound, otherwise a DOWNLOAD intent with autoplay off.
                case 12:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService == null)
                                    {
                                        Intent intent = new Intent
                                        (
                                            "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class
                                        );

                                        intent.putExtra
                                        (
                                            "com.ixlevan.usaclassicrock.extra.FROM_URI",
                                            audioItem.uri
                                        );

                                        intent.putExtra
                                        (
                                            "com.ixlevan.usaclassicrock.extra.AUTOPLAY",
                                            false
                                        );

                                        startService(intent);
                                    }
                                    else
                                        audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // Deletion uses the direct call when bound and a DELETE intent
                            // otherwise; unlike download, no downloadable check is made.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent
                                (
                                    "com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteDownloadedFile(audioItem.uri);
                        }
                    }

                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }

                    break;
                }
                // Downloads a file and plays it when the download completes. A PLAY intent for the
                // audio service is wrapped in a PendingIntent and handed to the cache service,
                // which fires it afterwards. The play intent carries a second PendingIntent that
                // reloads PLAYLIST_FILENAME, plus the list id, manager prefix and title.
                case 11:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Download the track and start playing it when the download completes
                                int playRequestCode = IdGenerator.next();
                                // The list id travels in the intent because the service may run
                                // the play action after this activity has gone.
                                Playlist downloadPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent;

                                playIntent = new Intent
                                (
                                    "com.ixlevan.usaclassicrock.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                                );

                                playIntent.putExtra
                                (
                                    "com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
                                    index
                                );

                                playIntent.putExtra
                                (
                                    "com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                                    3
                                );

                                if (downloadPlaylist != null)
                                    playIntent.putExtra
                                    (
                                        "com.ixlevan.usaclassicrock.extra.PLAYLIST_ID",
                                        downloadPlaylist.id
                                    );

                                playIntent.putExtra
                                (
                                    "com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99427_PlaylistManager.getPrefix()
                                );

                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra
                                    (
                                        "com.ixlevan.usaclassicrock.extra.TITLE",
                                        title
                                    );

                                // Load the playlist when autoplay starts
                                Intent loadIntent = Radio99427_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILENAME);

                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the load and play PendingIntents, and those of earlier
                                // downloads, are not merged by the system.
                                PendingIntent loadPendingIntent = PendingIntent.getService
                                (
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0
                                );

                                playIntent.putExtra
                                (
                                    "com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent
                                );

                                PendingIntent playPendingIntent = PendingIntent.getService
                                (
                                    this,
                                    playRequestCode,
                                    playIntent,
                                    0
                                );

                                // A null PendingIntent means no download was started, and an error
                                // Toast is shown instead.
                                if (playPendingIntent != null)
                                {
                                    // Prefer using AudioCacheService when it is bound to the UI
                                    if (audioCacheService != null)
                                        audioCacheService.downloadFile
                                        (
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                        );
                                    else
                                    {
                                        // Build and send download intent
                                        Intent downloadIntent = new Intent
                                            (
                                                "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                            );

                                        downloadIntent.putExtra
                                            (
                                                "com.ixlevan.usaclassicrock.extra.FROM_URI",
                                                audioItem.uri
                                            );

                                        downloadIntent.putExtra
                                            (
                                                "com.ixlevan.usaclassicrock.extra.AUTOPLAY",
                                                true
                                            );

                                        downloadIntent.putExtra
                                            (
                                                "com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT",
                                                playPendingIntent
                                            );

                                        startService(downloadIntent);
                                    }

                                    // Tracking event values
                                    eventKey = getEventKey();
                                    eventValue = getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText
                                        (
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                        )
                                        .show();
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99427_activity_title);

        // Inflate player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // Fills the music_controls stub with radio_controls; with NO_ID the inflated root
            // keeps whatever id the layout gives it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();

            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // PLAY button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        // PAUSE button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Applied before any share or theme code reads the accent.
        if (accentColor == -1)
            accentColor = AccentColors.getDefault(this);

        boolean fetchingTrackInfo = false;

        // Restore activity state
        //
        if (savedInstanceState != null)
        {
            // Restores the info dialog fields, the failed stream URI and the refresh flags; a
            // restored pending item means a lookup was running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A running fetch at the time of recreation makes the load below ask for a maximum age
            // of 0.
            fetchingTrackInfo = (pendingTrackInfo != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist     = savedInstanceState.getString("TrackInfoArtist");
            trackYear       = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored title back on screen before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags are restored so the refresh action and its progress return in the
            // state they were in.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction  = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;

        if (intent != null)
        {
            // -1 when the extra is absent, meaning no explicit track.
            autoPlayTrack = intent.getIntExtra
            (
                "AutoPlayTrack",
                -1
            );

            startedFromNotification = intent.getBooleanExtra
            (
                "fromNotification",
                false
            );
        }

        // Don't autoplay if the activity is being restored or launched from the notification
        autoPlayPending = ((savedInstanceState == null) && !startedFromNotification);

        // If playlist is loading or expanding, defer to it
        if (Radio99427_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is computed only on a first launch; on recreation the restored flags
            // are kept. A running expand gets its progress back, while a running load is left to
            // deliver its broadcast.
            if (savedInstanceState == null)
            {
                // The first time the activity loads, the refresh action should be displayed
                // if the list is expandable
                //
                playlistExpandable = Playlist.isExpandable
                (
                    this,
                    R.array.Radio99427_track_types,
                    R.array.Radio99427_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            if (Radio99427_PlaylistManager.isExpanding(this))
                startRefreshing();
        }
        else
        {
            // An expandable list is loaded from the saved file; a fixed one is built from
            // resources right here.
            playlistExpandable = Playlist.isExpandable
            (
                this,
                R.array.Radio99427_track_types,
                R.array.Radio99427_track_files
            );

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Accepts a saved copy up to 86400000 ms (24 hours) old, or asks with 0 while
                // track info is shown or being fetched.
                loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Build the playlist from the track resources
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Radio99427/radio_playlist_9";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources
                    (
                        this,
                        R.array.Radio99427_track_files,
                        R.array.Radio99427_track_titles,
                        R.array.Radio99427_track_descriptions,
                        R.array.Radio99427_track_types
                    );

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                // Fixed lists are built synchronously, with the same key, id, source and modes as
                // expandPlaylist.
                playlist = resourceExpander.build();

                // Shows the list at once and may trigger autoplay if the service is already bound.
                refreshList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request an ad for the LinearLayout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog whose preparation
     * starts a lookup; other ids, including the 4 shown after a failed lookup, go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // Inflated without a parent and kept in the field so onPrepareDialog and
                // onSaveInstanceState can find the rows and the scroll view.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton
                    (
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear the flag, so saving and the next
                                    // prepare of dialog 2 know it is closed.
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();

                break;
            }
            case 3:
            {
                // Indeterminate because the lookup reports no progress, only a result or an error.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling stops the task and drops the pending item, so no info
                                // dialog follows; removeDialog discards this dialog so the next
                                // showDialog(3) builds it anew.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;

                                    pendingTrackInfo = null;

                                    removeDialog(3);
                                }
                            }
                        }
                    );

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            // Shown as an action with its own icon whenever share is enabled.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Captured here so startRefreshing can use it; a refresh recorded before the menu
            // existed starts now.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshing();
        }
        else
        {
            // Without the refresh action the item is removed and the reference cleared, so
            // startRefreshing only records requests.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Request an ad and attach it to the LinearLayout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup so its result does not try to show a dialog for a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfo = null;
        // Dropping the service reference makes later handlers skip service calls.
        audioService  = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selectionHandled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                selectionHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save position of first fully visible list item
                saveListState();

                // Saving the scroll row first lets refreshList return to it once the expanded list
                // arrives.
                expandPlaylist();

                // Tracking event values
                String eventKey = getEventKey();
                String eventValue = getActivityTitleForAnalytics();

                selectionHandled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Each repeat item is handled only with a list present; without one the superclass
                // gets it.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    selectionHandled = true;
                }
                else
                    selectionHandled = false;

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    selectionHandled = true;
                }
                else
                    selectionHandled = false;

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    selectionHandled = true;
                }
                else
                    selectionHandled = false;

                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle items leave selectionHandled false, so the superclass also receives
                // them after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                // Reported as handled even when no service is bound.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent
                    (
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(serviceIntent);
                }

                selectionHandled = true;
                break;
            }
            case R.id.share:
            {
                String trackName = "";

                // While the service is active the text starts from its now-playing text, skipping
                // an empty one and the no_track placeholder, then adds the current item's URI if
                // shareable. Otherwise describeTrack builds it from the list's current item.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Example: now-playing "Song - A" with a shareable URI u gives the
                    // listening_to text for "Song - A", then a space and u.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable())
                    {
                        String trackUri = currentItem.uri;

                        if (trackName.length() > 0)
                            trackName += " ";

                        trackName += trackUri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackName = describeTrack(currentItem);
                }

                // With no track text at all, the app's label fills the listening_to format.
                if (trackName.length() == 0)
                {
                    // With no track text at all, the app label goes into the listening_to format,
                    // so the shared text is never empty.
                    String appLabel = AccentColors.getLabel(this, accentColor);

                    trackName = getString(R.string.listening_to, appLabel);
                }

                // Start implicit intent to share audio
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                selectionHandled = true;

                break;
            }
        }

        if (!selectionHandled)
        {
            selectionHandled = super.onOptionsItemSelected(item);
        }

        return selectionHandled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save position of first fully visible list item
        saveListState();

        // Reset on every pause, so a retained instance is recorded only for the change that
        // follows.
        configRetained = false;
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it copies the stored fields into the
     * view, hiding each row whose value is empty. For dialog 3 it starts the lookup that suits the
     * pending item, or dismisses the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        String titleText = trackTitle;

                        if (titleText == null || titleText.length() == 0)
                            titleText = getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }

                    // Artist
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine  = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider and text are shown or hidden together; the album, year,
                    // status and description rows repeat this pattern.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine  != null) artistLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                        if (artistLine  != null) artistLine.setVisibility(View.GONE);
                        if (textView    != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine  = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine  != null) albumLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                        if (albumLine  != null) albumLine.setVisibility(View.GONE);
                        if (textView   != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine  = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine  != null) yearLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                        if (yearLine  != null) yearLine.setVisibility(View.GONE);
                        if (textView  != null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine  = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine  != null) shoutcastLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine  != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView    != null) textView.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine   = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine   != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after the new text has been laid out;
                            // the offset comes from the restored state, or 0 for fresh info.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine   != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A final copy for the callbacks, since the field can be cleared by a cancel or by a
            // show method before they run.
            final AudioItem pendingTrackInfoCopy = pendingTrackInfo;

            if (pendingTrackInfoCopy != null)
            {
                // Live streams query the server for status; files read their tags from an asset or
                // a remote URI.
                if (pendingTrackInfoCopy.type.isLiveStream())
                {
                    // A stream whose last request failed is not asked again; the dialog shows just
                    // its title.
                    if (isNewHtml(pendingTrackInfoCopy.uri))
                    {
                        pendingTrackInfo = pendingTrackInfoCopy;

                        // Read the stream metadata from the server
                        StreamMetadataTask streamTask =
                            new StreamMetadataTask(new TrackInfoTaskCallback()
                            {
                                @Override
                                public final void onComplete(String artist, String album, String year, String html)
                                {
                                    // The task is finished, so its reference and the pending item
                                    // are dropped before the dialog is built.
                                    Radio99427.this.metadataTask = null;
                                    pendingTrackInfo = null;

                                    showTrackInfo(pendingTrackInfoCopy, TrackInfo2.parse(html));
                                }

                                @Override
                                public final void onError(String html)
                                {
                                    // No answer (the task gives the URI back) shows the item alone.
                                    // Anything else marks the URI as bad and shows the failure.
                                    if (html != null && html.equals(pendingTrackInfoCopy.uri))
                                    {
                                        showTrackInfo(pendingTrackInfoCopy, TrackInfo2.empty());
                                    }
                                    else
                                    {
                                        // Recording the URI makes isNewHtml refuse it next time,
                                        // so the failure message appears only once for a stream.
                                        lastBadHtml = pendingTrackInfoCopy.uri;
                                        showTrackInfoError();
                                    }
                                }
                            });

                        // Stored before execute so a cancel from the progress dialog can reach it.
                        Radio99427.this.metadataTask = streamTask;
                        streamTask.execute(pendingTrackInfoCopy.uri);
                    }
                    else
                    {
                        showTrackInfo(pendingTrackInfoCopy, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Both file lookups share one listener: tags lead to showTrackTags, errors to
                    // the failure dialog.
                    pendingTrackInfo = pendingTrackInfoCopy;

                    // Create the listener that receives the track info from
                    // AssetInfoTask or RemoteInfoTask
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
                    {
                        @Override
                        public final void onComplete(String artist, String album, String year, String html)
                        {
                            showTrackTags(pendingTrackInfoCopy, artist, album, year);
                        }

                        @Override
                        public final void onError(String html)
                        {
                            showTrackInfoError();
                        }
                    };

                    if (pendingTrackInfoCopy.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        // Store reference to metadata task
                        metadataTask = assetInfoTask;

                        try
                        {
                            String uri = pendingTrackInfoCopy.uri;
                            String assetPath = uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty
                            // folder leaves the URI alone.
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still shows the dialog with just the
                            // title, rather than the failure message.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackInfo = null;

                            if (mainHandler != null)
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3); // Dismiss "Retrieving track info" dialog
                                        showTrackInfo(pendingTrackInfoCopy, TrackInfo2.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Anything that is not an asset is fetched by URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        // Store reference to metadata task
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(pendingTrackInfoCopy.uri);
                    }
                }
            }
            else // Track info completed before task finished
            {
                // Nothing pending means the lookup already finished or was cancelled, so the
                // progress dialog is only removed.
                if (mainHandler != null)
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3); // Dismiss "Retrieving track info" dialog
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types from applyWithStoragePermission: a grant sets that
     * sound for pendingIndex, a denial does nothing. Those three codes are kept from the
     * superclass, while other codes go to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        boolean callSuper = true;

        switch (requestCode)
        {
            case 1:
            {
                // A zero-length result array, as on an interrupted request, counts as a denial.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                callSuper = false;
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                callSuper = false;
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                callSuper = false;
                break;
            }
        }

        if (callSuper)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The pending pair is cleared after every result, whatever the code.
        pendingType  = -1;
        pendingIndex = -1;
    }

    /**
     * Acts only for expandable lists: refreshes ads, then re-expands when the manager reports
     * EXPANDED, reloads with a 24 hour limit when SAVED, and otherwise leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio99427_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change before the
        // superclass builds the instance.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate reads its absence as null and so as no
        // fetch.
        if (pendingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    // The offset is taken from the live view only while dialog 2 shows; otherwise
                    // it is not written and restores as 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
        // needed, and binding hands the intent to onBind, so nothing here asks it to play.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind to the media player service
            //
            Intent serviceIntent = new Intent
            (
                "com.ixlevan.usaclassicrock.audio.action.START",
                null,
                this,
                AudioService.class
            );

            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Register intent receiver for audio service broadcasts
            IntentFilter intentFilter = new IntentFilter
            (
                "com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED"
            );

            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered with the local broadcast manager only; unregistered and cleared in
            // onStop, so registrations do not pile up across restarts.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver
                (
                    audioServiceReceiver,
                    intentFilter
                );
        }

        // Register intent receiver for SetRingtoneService response
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter
            (
                "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET"
            );

            intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver
                (
                    setRingtoneReceiver,
                    intentFilter
                );
            }
        }

        // Register intent receiver for playlist manager response
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter
            (
                "com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );

            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver
                (
                    playlistManagerReceiver,
                    intentFilter
                );
            }
        }

        // Sync current track/position/playing state
        syncPlayerState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save current playlist state if the list can expand
        if (playlistExpandable &&
            (!Radio99427_PlaylistManager.isSavingOrExpanding(this)))
        {
            // Written only when the manager is not already saving or expanding the same file.
            savePlaylist();
        }

        // Cancel cache sync task, if any
        if (cacheTask != null)
        {
            // Stopped so the background pass does not keep using services that are about to be
            // unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceConnected starts the blinking again after the next bind if still paused
        if (blinkTimer != null)
            blinkTimer.stop();

        // The blink may have left the time hidden, so it is forced visible after the timer stops.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // A bind still in flight is released too, so the next onStart binds again
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Dropped so the next start and later broadcasts look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress and clears the recorded request, so it does not restart on the
        // next menu build.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 keeps the controls' background; any other color also becomes toolbarColor.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // A text color of -1 falls back to the toolbar theme inside applyToolbarTheme.
        applyToolbarTheme(textColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both service answers are matched, and neither branch changes anything on screen.
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's answers: a loaded or expanded list replaces the one shown, a
            // missing saved list starts an expand, and an expanding error stops the progress.
            String action = intent.getAction();

            if ("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is handed the new list if it is playing this list or has none
                boolean handToService = (audioService != null &&
                        (
                            (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)
                        ));

                // The stored repeat mode, or OFF when none is stored; valueOf throws
                // IllegalArgumentException for a stored name that matches no constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist foundPlaylist = Radio99427_PlaylistManager.getCurrentPlaylist();

                if (foundPlaylist != null)
                {
                    playlist = foundPlaylist;
                    // Every loaded list takes the saved repeat mode, and its shuffle mode comes
                    // from getPlaylistMode, rather than from the stored file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service; handToService
                    // then repeats it when the service was on the old list or had none.
                    syncServicePlaylist(playlist);

                    // Refresh the list in the UI
                    refreshList();

                    // A loaded list is written back right away, while an expanded one is saved by
                    // the manager itself because expandPlaylist asked for that.
                    savePlaylist();

                    // handToService was decided before the playlist field was replaced, so it
                    // compares the service's list with the old one.
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync current track/position/playing state
                    syncPlayerState();

                    // Blink the time display while paused
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list leads to a full expand from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service is handed the new list if it is playing this list or has none
                boolean handToService = (audioService != null &&
                        (
                            (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)
                        ));

                // The same mode handling as for a loaded list: the stored repeat mode and
                // getPlaylistMode override what the expanded list carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist foundPlaylist = Radio99427_PlaylistManager.getCurrentPlaylist();

                if (foundPlaylist != null)
                {
                    playlist = foundPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list in the UI
                    refreshList();

                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress stops even when the manager supplied no list.
                stopRefreshing();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No-op
            }
            else if ("com.ixlevan.usaclassicrock.Radio99427.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must hold a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by stopping the progress.
                String statusStr = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this list, so another list's
            // playback never changes this screen.
            if ((!isPlayingThisPlaylist()))
                return;

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");

                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing: // Starting to play media asynchronously; prepared will follow
                    {
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText();

                            setTrackTitle(text);
                        }

                        // Preparing already shows pause and resets the time, before the media has
                        // started.
                        updatePlayPauseButtons(true);

                        // Stop blinking and show current time
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up here, so later progress updates can find it
                        // once a stop has occurred.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // Reset progress bar and time marker
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking and show current time
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared unless it already shows no_track, so a stop leaves
                        // either a blank title or no_track.
                        if (statusText != null)
                        {
                            // Clear the track title unless it already shows "no track"
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                    case Playing:
                    {
                        // Sync current track/position/playing state
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        // Stop blinking and show current time
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused:
                    {
                        // Pause shows play and starts the blinking, which the other states stop.
                        updatePlayPauseButtons(false);

                        // Blink the time display while paused
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }
                }

                // Update list state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Each state change redraws the rows and reruns the cache sync, so the rows'
                // playing and cached markers follow the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // The cache states follow the new playback state.
                startCacheSync();
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing positions default to 0; the time text follows the position whether
                    // or not a seek bar exists.
                    int position = intent.getIntExtra
                    (
                        "com.ixlevan.usaclassicrock.extra.SEEK_POSITION",
                        0
                    );

                    seekBar.setProgress(position);

                    String formatted = TimeFormatter.format(position);

                    setTimeText(formatted);
                }
                else
                {
                    int position = intent.getIntExtra
                    (
                        "com.ixlevan.usaclassicrock.extra.SEEK_POSITION",
                        0
                    );

                    String formatted = TimeFormatter.format(position);

                    setTimeText(formatted);
                }
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track. Example: stopped with title
                // "Song", new text "Next" gives a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged; any other replaces it.
                String errorStr = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

                if (errorStr != null)
                    setTrackTitle(errorStr);
            }
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync()
    {
        // Cancelling with interruption allowed ends the old pass between items, since its loop
        // checks isCancelled.
        if (cacheTask != null)
            cacheTask.cancel(true);

        // A new task captures the current playlist and service references when it is constructed.
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        // Taken on the main thread when the task is created, so the background pass works on one
        // consistent set of references.
        private final Playlist playlist = Radio99427.this.playlist;
        private final AudioService audioService = Radio99427.this.audioService;
        private final AudioCacheService audioCacheService = Radio99427.this.audioCacheService;

        /**
         * Returns whether any cache entry changed, and onPostExecute redraws only then. Persistent
         * entries lose that mark when keep-cached is off or the file is gone, downloaded entries
         * become persistent or reset to NONE, queued ones download when auto-download is on, and
         * stale PLAYING or STREAMING marks become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                // storageAvailable holds the keep-cached setting and networkAvailable the
                // auto-download setting.
                boolean storageAvailable = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean networkAvailable = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, isCurrent is computed against
                    // AudioItem.empty(), and the playingThis checks below keep such rows from
                    // being marked as playing.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    changed = false;

                    // The loop checks cancellation before each item, so a replaced task stops
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // A persistent entry stays persistent only while keep-cached is on
                                // and its file exists; otherwise the mark is removed.
                                if (cacheItem.persistent)
                                {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes persistent when it can be kept,
                                    // otherwise its state resets to NONE; either way the row
                                    // changes.
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.setItemPersistent(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The state comes from the cache item fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when auto-download is on, and
                                // only if downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        audioCacheService.download(trackItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!playingThis || !isCurrent))
                                {
                                    // A row marked PLAYING or STREAMING that is no longer the
                                    // current track of this list becomes STOPPED.
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of the list the service is playing gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves it as it is.
                            if (playingThis && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the persistent and downloaded reconciliation runs;
                    // continue skips entries left as they are, so changed is set only for real
                    // updates.
                    int count = playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;

                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.persistent)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    audioCacheService.setItemPersistent(uri, false);
                                }
                                else
                                {
                                    // Non-persistent entries are looked at only once downloaded.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.setItemPersistent(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean that doInBackground returned.
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
