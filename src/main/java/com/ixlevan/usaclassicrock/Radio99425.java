/*
 * Runs the station's playlist screen: a list of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, plus a context menu per track. Playback goes to a bound
 * AudioService through start intents, and cache state goes to a bound AudioCacheService. Loading,
 * expanding and saving the playlist go to Radio99425_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist value. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The shared
 * playlist field is replaced on each loaded or expanded list and then pushed into the service.
 * Track info is fetched by a background task, and its callback posts to the main handler to show
 * the info dialog.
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
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity serves as its own click, item-click and context-menu listener;
 * refreshPlaylistAdapter passes `this` to the PlaylistAdapter for all three roles.
 */
public class Radio99425 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent can be reached, with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker activityState = new AndromoActivity.ParentChecker();

    /**
     * Name of this station's cache file. When the cache service connects, it is merged into the
     * shared "audio_cache.dat".
     */
    static final String AUDIO_FILENAME = "Radio99425_cache.dat";
    /**
     * File name handed to the playlist manager for load, save and expand, and inside the pending
     * load intent built for download-and-play.
     */
    static final String PLAYLIST_FILENAME = "Radio99425_playlist.json";
    /**
     * Key given to the playlist expander both in expandPlaylist and in onCreate's resource build,
     * so both paths describe the same playlist.
     */
    static final String PLAYLIST_PATH = "Radio99425" + "/radio_playlist_7";

    /**
     * Preferences file for shuffle and repeat mode. The list scroll index, playback state and
     * current track go to the activity's own getPreferences file instead.
     */
    private static final String PLAYER_PREFERENCES = "com.ixlevan.usaclassicrock.AudioActivity";

    // Shared preferences keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both modes are stored by enum name and read back with valueOf, so a stored value must match
     * a current constant name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These keys live in the activity's getPreferences file, written by savePlaylistState.
     */
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * First fully visible row saved on pause and refresh, and read by restoreListScrollPosition.
     * It defaults to 0 when never saved.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog with this id runs onPrepareDialog, which starts the fetch; the result replaces it
     * with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group IDs
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group ids 11 to 19 are handled in onContextItemSelected. onCreateItemContextMenu adds only
     * the track info group (6) and the literal groups 1 to 4 (ringtone, notification, alarm,
     * share).
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REMOVE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Basic player color theme
    int appColor = -1;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls.
     */
    private int toolbarColor;

    // Permission variables
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds 1, 2 or 3 (ringtone, notification, alarm) while a permission
     * flow is open, and pendingTrackIndex holds its track. Both go back to -1 whenever the flow
     * ends, is cancelled or fails.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType streamType = PlayerType.STREAM;

    // General toast
    private Toast toast = null;

    // Toolbar color variables
    private int textColor = -1 ^ 0x20000000;
    /**
     * -1 ^ 0x20000000 is 0xDFFFFFFF, opaque white with one alpha bit cleared. applyToolbarColors
     * overwrites both values from the swatch or the toolbar theme.
     */
    private int secondaryTextColor = -1 ^ 0x20000000;
    /**
     * Last text given to setTrackTitle. It is kept in the saved instance state, and on Stopped it
     * decides whether the title is blanked.
     */
    private String statusText;

    // Service access
    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set before bindService, so a second onStart does not bind again
     * while the first bind is in flight. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;

    // Which items the track context menu offers
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these defaults the track menu offers Track info and Share; the three sound items need
     * their flag set, and the ringtone item also needs a phone.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    // Whether the Share ActionBar icon should be shown
    private boolean shareActionVisible = true;

    // Cache sync variables
    private CacheSyncTask cacheSyncTask;

    // Current time blinking
    private boolean blinkVisible = false;

    // Add to main UI handler
    private final Handler mainHandler = new Handler();

    // Remember the display rotation
    private int displayRotation = -1;

    // Track to auto-play if no saved state
    private int autoPlayTrackIndex = -1;

    // Whether we should auto-play the first track when service binds
    private boolean autoPlayOnStart;

    // Whether the device configuration is changing
    private boolean configChanging;

    // Playlist list
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and restoreListScrollPosition
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Track info dialog stuff
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task for the info dialog. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose last metadata fetch failed. While it matches, hasNewHtml
     * returns false and the next info request shows the item without fetching.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen; OK and cancel clear it. It is saved so the
     * dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and
     * reapplied by onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    // Refresh action item
    private MenuItem refreshMenuItem;

    // Whether we should display the progress spinner as soon as the action
    // view is available
    private boolean progressWhenReady;

    // Whether this playlist can be expanded from assets
    private boolean playlistExpandable;

    // Whether we need to show the Refresh action item
    private boolean needRefreshAction;

    // The local playlist
    private Playlist playlist;

    // Audio cache and request
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding cacheRequest;

    // Audio media service
    private AudioService audioService;

    // Audio service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Playlist manager broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Ringtone set broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Rows pass their playlist index; negative values mark separators.
     */
    @Override
    public final void onItemClick(int index) {
        // Ignore events on separator row
        if (index < 0)
            return;

        // Otherwise treat as Play event
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track index, which onContextItemSelected reads back with getItemId,
     * and the group id picks the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int mediaIndex) {

        // A missing playlist or out-of-range index leaves the menu empty. A null item at a valid
        // index still gets a generic header and the enabled sound and share items, but no track
        // info entry.
        if ((playlist != null) && playlist.isValidIndex(mediaIndex)) {

            // Show the item title
            AudioItem item = playlist.getItem(mediaIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Show "Track info" context menu
                menu.add(CONTEXT_MENU_TRACK_INFO, mediaIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isCellularPhone also counts a device with no TelephonyManager as a phone.
            if (ringtoneMenuEnabled && isCellularPhone()) {

                // Show "Set as ringtone" context menu
                menu.add(1, mediaIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {

                // Show "Set as notification sound" context menu
                menu.add(2, mediaIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {

                // Show "Set as alarm sound" context menu
                menu.add(3, mediaIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {

                // Show "Share" context menu
                menu.add(4, mediaIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With title "Song", artist "Band" and year "1975", the argument becomes "Song (Band, 1975)".
     * An album joins after the artist the same way. When the item shares its URI, a space and the
     * URI follow. With no title, the URI alone is used. With neither, or a null item, the result
     * is empty.
     */
    private String buildListeningToText(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveAlbum) {
                        title += album;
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
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                track = title;
            } else {

                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    track = item.uri;
            }
        }

        // An empty track part gives an empty result, so callers fall back to the app's name.
        if (track.length() > 0)
            track = getString(R.string.listening_to, track);
        return track;
    }

    /**
     * The item id carries the track index from onCreateItemContextMenu; an id of -1 goes straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:

                    // Set the specified track as the ringtone
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 first need the system write-settings permission. Without
                        // it the user is sent to system settings, and onActivityResult retries
                        // through setSoundWithPermission, which handles storage permission next.
                        if (canWriteSettings())
                            setSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:

                    // Set the specified track as the notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:

                    // Set the specified track as the alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                case 4:

                    // Share the specified track
                    if (shareMenuEnabled) {

                        // Stays null on any lookup failure, so no share chooser starts after the
                        // error toast.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText = buildListeningToText(selectedItem);
                                // An item with no title and no URI falls back to the app label
                                // chosen by appColor.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AccentColors.getLabel(this, appColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

                // Builds a PendingIntent that tells AudioService to PLAY this track with player
                // type 3, and hands it to the cache service as the autoplay action. The file is
                // downloaded first and playback starts from the cache.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {

                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are ignored with no
                        // message.
                        if (selectedItem != null && selectedItem.isDownloadable() && (!selectedItem.type.isLiveStream())) {
                            // With flags 0, PendingIntent.getService returns an existing
                            // PendingIntent that matches in action, component and request code,
                            // keeping its old extras. Distinct request codes from
                            // IdGenerator.next() keep each track's extras.
                            int id = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            String title = selectedItem.title;

                            // Create intent to send to audio service
                            Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);

                            // Add track index
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);

                            // Add player type
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                            // Add playlist id
                            if (selectedPlaylist != null )
                                serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", selectedPlaylist.id);

                            // Add playlist manager prefix
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99425_PlaylistManager.getActionPrefix());

                            // Add track title
                            if (title != null && (!title.isEmpty()))
                                serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);

                            // Add playlist load intent
                            Intent playlistRequest = Radio99425_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The service also receives a pending request to reload the playlist
                            // file, which it can fire if it needs this station's list.
                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistRequest, 0);
                            serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                            // Add service intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly. Otherwise a
                                // DOWNLOAD start intent carries the same URI and autoplay
                                // PendingIntent, so both paths end the same way.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheRequest = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                                    cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                                    cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheRequest);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Same eligibility test as download-and-play, but no autoplay intent is attached
                // and AUTOPLAY is false.
                case CONTEXT_MENU_DOWNLOAD: {

                    // Cache this item
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {

                                // Ask the cache service to download the item
                                Intent cacheRequest = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                                cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                                startService(cacheRequest);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {

                    // If we have the cache, cancel the item's download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_ITEM: {

                    // Play the selected track
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Acts only when the service is playing this playlist and the chosen row is its
                // current index. Pausing any other row is ignored.
                case CONTEXT_MENU_PAUSE: {

                    // Pause the current track
                    if ((audioService != null) && (playlist != null)) {

                        // Only act if the selected item is the current one
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {

                            // Set the player type
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // Create intent to send to audio service
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Same current-track test as pause, then sends the service's stop action.
                case CONTEXT_MENU_STOP: {

                    // Stop the current track
                    if ((audioService != null) && (playlist != null)) {

                        // Only act if the selected item is the current one
                        boolean isCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {

                            // Set the player type
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // Create intent to send to audio service
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the current track, playback stops before its cache size is set to 0. For any
                // other track, only the size is reset. Rows redraw whenever something changed.
                case CONTEXT_MENU_REMOVE: {

                    // Reset the item in the cache, stopping it first if it is the current track
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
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

                // A bound cache service deletes the file directly; otherwise a DELETE start intent
                // carries the URI.
                case CONTEXT_MENU_DELETE: {

                    // Delete the item from the cache
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownloadedFile(selectedItem.uri);
                            } else {

                                // Ask the cache service to delete the item
                                Intent cacheRequest = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequest.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selectedItem.uri);
                                startService(cacheRequest);
                            }
                        }
                    }
                    break;
                }

                // The item is parked in pendingTrackInfoItem. showDialog then runs
                // onPrepareDialog, which reads it and starts the matching fetch task.
                case CONTEXT_MENU_TRACK_INFO: {

                    // Show the track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {

                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                default:

                    // Process any activity-specific context menu selections.
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {

            // Process any activity-specific context menu selections.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver handles both. A NOT_LOADED answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.action.LOAD", null, this, Radio99425_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", Radio99425.PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Used for live streams, which have stream metadata but no file tags.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        showTrackInfo(item, info, null);
    }

    // A file's tags, when given, fill the artist, album and year.
    private void showTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags) {

        // Cleared first, so the progress dialog's cancel handler finds no task and the saved state
        // no longer records a fetch in progress.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build track info
                    String shoutcast;
                    // The empty marker is compared by reference. A null info or TrackInfo2.empty()
                    // gives a title-only dialog with no stream section.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // With item title "Station" and song title "Song", the dialog title is
                        // "Station", two line separators, then "Song". An empty song title leaves
                        // "Station" alone.
                        String ls = System.getProperty("line.separator");

                        // Build title
                        String title = item.title;
                        String infoTitle = info.getSongTitle();
                        if (infoTitle.length() > 0)
                            title += ls + ls + infoTitle;
                        trackInfoTitle = title;

                        // Build description
                        int id;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            id = R.string.metadata_status_online;
                        } else {
                            id = R.string.metadata_status_offline;
                        }
                        String status = getString(id);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines in a fixed order: status, current and unique listeners, peak,
                        // max, then bitrate.
                        shoutcast = status + ls + listeners + ls + peakListeners + ls + maxListeners + ls + bitrate;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Set each time, from a file's tags or empty, so the dialog shows no artist,
                    // album or year left over from an earlier track.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;

                    // A new track's info always opens at the top. Only a recreated dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be a
     * different object, so both agree. The mode is then persisted by name, and msg, when
     * non-empty, is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist servicePlaylist = null;

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                e.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list by field. The saved
     * name is what later loads and expands apply to a fresh list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by `which`. Dismissing by back or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * The argument asks for the pause button. A request for pause is dropped unless the service is
     * playing this playlist, and play and pause are always shown as opposites.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        // Turn off showPause if the playback isn't for this
        // playlist. This prevents showing the pause button
        // when the user hasn't started playing this playlist yet.
        if (showPause) {
            showPause = false;

            if (isPlaybackForThisPlaylist())
                showPause = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The activity reference must be set before execute, because doInBackground reads the
        // activity's playlist and services through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True for any non-null URI other than the last failed one. For example, with lastBadHtml
     * equal to "a", the URI "b" gives true and "a" gives false. Null gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean result = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml))
                result = true;
        }

        return result;
    }

    // Returns whether the cached file with the given name exists on disk
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Request codes 1, 2 and 3 double as runtime permission request codes, so
     * onRequestPermissionsResult can map the answer back to the sound kind. The pending fields
     * hold the track across the dialog.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        // Remember the current permission request and track for after permission dialog is handled
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first confirms a dialog.
            // OK issues the permission request with the remembered code, and any other choice
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Cancel selected
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // OK selected; ask for the permission
                                ActivityCompat.requestPermissions(Radio99425.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;

                            default:

                                // Cancel selected
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Dialog canceled
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Asked directly when no rationale is needed. The answer arrives in
            // onRequestPermissionsResult, which calls setSoundFromTrack and clears the pending
            // fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already granted
        switch (requestCode) {
            case 1:
                setSoundFromTrack(trackIndex, 1);
                break;

            case 2:
                setSoundFromTrack(trackIndex, 2);
                break;

            case 3:
                setSoundFromTrack(trackIndex, 4);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen for this package's write-settings permission with request code 50.
     * onActivityResult checks canWriteSettings again and, on success, continues with the
     * remembered sound kind and track.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {

        // Remember the current permission request and track for after permission dialog is handled
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        // Cancel selected
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        // OK selected; go to System Settings to allow permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, 50);
                        break;

                    default:

                        // Cancel selected
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Dialog canceled
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty messages show nothing.
     */
    private void showToast(String msg) {

        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatch colour of -1 means none was given, so the text colour comes from the toolbar theme
     * attribute when one resolves, and otherwise keeps its current value. The secondary colour is
     * derived from the theme and the chosen text colour.
     */
    private void applyToolbarColors(final int swatchTextColor) {
        int toolbarTheme;

        if (swatchTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(Radio99425.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio99425.this, toolbarTheme));
            }
        } else {
            textColor = swatchTextColor;
        }

        secondaryTextColor = textColor;

        toolbarTheme = ThemeUtils.resolveAttr(Radio99425.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio99425.this, toolbarTheme), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view;

        view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(textColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Type is 1 for ringtone, 2 for notification, 4 for alarm. Checks run in order: external
     * storage mounted, playlist present, valid item, not a live stream, and for a ringtone a
     * phone. Each failure shows its own toast, and success starts SetRingtoneService with the
     * item, folder and type.
     */
    private void setSoundFromTrack(int trackIndex, int type) {

        // Make sure we have external storage
        boolean canStore = isExternalStorageMounted();
        if (canStore) {

            // Get track info
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                // Check that we have a valid item
                if (item != null) {

                    // Live streams can't be used
                    if (!item.type.isLiveStream()) {

                        // Ringtones can only be set on a phone
                        if (isCellularPhone() || (type != 1)) {

                            // Create intent to set ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Add the item
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);

                            // Add the folder
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {

                            // Display warning message
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Display warning message
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Show error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                // Show error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Warn that the card is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Moves the local playlist's cursor, then takes the item from the adapter at the same index.
     * Without an adapter item or a bound service, only the cursor moves. Otherwise the service
     * gets this playlist and a PLAY intent with the index.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {

            if (audioService != null) {

                // Start the specified track playing

                // Set the new playlist
                audioService.setPlaylist(playlist);

                // Set the media type
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Create intent to send to audio service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Add track index
                intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // updatePlaybackUi refreshes the title only while trackTitleView is null, so
                // clearing it makes the next update show the new track's now-playing text.
                trackTitleView = null;

                // Bind to the audio service so we can control playback
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is remembered even when the view is missing, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String name) {

        statusText = name;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(name);
    }

    /**
     * Accepts only 1, 2 and 4. Any other value, such as the request code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Installs an empty shell playlist in the manager, then starts an EXPAND with the track
     * resource arrays and a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99425_PlaylistManager.class);

        // Expand the local playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // The shell starts with repeat off; the expanded list gets the saved repeat mode when
        // PlaylistManagerReceiver receives it.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the activity class name as id, as the resource build in onCreate does.
        expander.id = getClass().getName();
        Radio99425_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99425_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99425_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99425_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99425_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", Radio99425.PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
     * scroll row. With both playlist and service present, a requested auto-play runs: the
     * requested index takes priority over track 0.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            // Create the playlist adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // The auto-play choice traced: service stopped plays the track; paused on another
            // playlist plays it; paused on this playlist or actively playing leaves playback
            // alone. In every case the request index is reset to -1.
            if (autoPlayTrackIndex >= 0) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (samePlaylist) {

                            // Ignore; we're already playing this playlist
                        } else {

                            // Play specified track
                            playTrack(autoPlayTrackIndex);
                        }
                    }
                } else {

                    // Play specified track
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (samePlaylist) {

                            // Ignore; we're already playing this playlist
                        } else {

                            // Play first track
                            playTrack(0);
                        }
                    }
                } else {

                    // Play first track
                    playTrack(0);
                }
            }

            // Cleared whenever playlist and service are both present, even when auto-play was
            // skipped, so it fires at most once.
            autoPlayOnStart = false;
        }
    }

    // Get player preferences
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    // Get the playlist mode
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String saved = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);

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
     * Scrolls to the saved first-visible row, or to row 0 when none was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs;

        // Get the scroll position from the activity's preferences
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            // Scroll to the specified index
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Save playlist UI state
    private void savePlaylistState() {

        // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible,
        // and that is stored as 0. The player state is stored by enum name, and the current index
        // is stored as is, possibly -1. Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // Save the current scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save the scroll position in the activity's preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                String name;
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {

                        name = playlist.playbackState.name();
                        e.putString(PREF_PLAYLIST_STATE, name);

                        index = playlist.getCurrentIndex();
                        e.putInt(PREF_CURRENT_TRACK, index);
                    }
                    e.commit();
                }
            }
        }
    }

    // Returns whether the audio service is playing this playlist
    private boolean isPlaybackForThisPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(servicePlaylist);
            }
        }

        return result;
    }

    // Returns whether the app may write system settings
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // As of Android M we need permission to set system ringtones
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Determine whether the device has a phone radio
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only mounts and every other state give false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    // Show the refresh spinner
    private void showRefreshSpinner() {

        // Show the spinner or mark that we should do it when the action view is ready
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Hide the refresh spinner
    private void hideRefreshSpinner() {

        // Hide the spinner
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // And override any pending request to show it
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. An active service gets a
     * title refresh (only while trackTitleView is null) and its position, where -1 shows as
     * "0:00".
     */
    private void updatePlaybackUi() {
        // If playback is for this playlist, update the UI
        if (audioService != null) {
            if (isPlaybackForThisPlaylist()) {

                // Show the track title
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }

                    int position = audioService.getPosition();

                    // Update the position
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If it is playing, set an update timer
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop, which reschedules itself while
                        // playing.
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                } else {

                    // Initialize the position
                    setCurrentTimeText("0:00");
                }

                // Runs for both active and inactive services, so the buttons follow isPlaying
                // either way.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    // Save local playlist to disk
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.action.SAVE", null, this, Radio99425_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", Radio99425.PLAYLIST_FILENAME);
        Radio99425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.isDebugEnabled();

                // When the service still holds the previous list, the index search is skipped and
                // only the playback state and the list are handed over.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the current track in the new list
                    int index = currentList.getCurrentIndex();
                    // The service list's current index is trusted only when it points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first as an item, then by URI, giving -1 when absent.
                    if ((index == -1) || (!AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's cursor untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's playback state, so rows show the right playing
                // or paused marks.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99425_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return activityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. A granted permission with a
     * remembered sound kind and track retries the sound flow; a refusal clears the pending state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:

                // Turn available options on or off depending on the results
                if (canWriteSettings()) {

                    // Try again, this time trying to set the ringtone
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {

                    // User canceled
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Do the usual back processing
        super.onBackPressed();
    }

    /**
     * Play sends the local playlist's current index, or 0 without a playlist, after handing the
     * playlist to the service. Pause and stop go to the service whatever it is playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play the current track

                    // Set the new playlist
                    audioService.setPlaylist(playlist);

                    // Set the media type
                    audioService.playerType = 3;

                    // Create intent to send to audio service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Add track index
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

                    // Add player type
                    intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    // Pause the current track
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    // Stop the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, it moves the track. Otherwise only the
                // local cursor moves and the rows redraw, so nothing starts playing.
                if (isPlaybackForThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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

                if (isPlaybackForThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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

                // Shuffle toggles on the stored mode from getPlaylistMode: SEQUENTIAL becomes
                // SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
                // playlist the cycle starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Inflates the controls and list, restores saved dialog and title state, and records the
     * auto-play request. It then either asks the playlist manager to load, builds the playlist
     * from resources, or waits on a busy manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio99425_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout instead of replacing it with one from
            // the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View radioControls = musicControlsStub.inflate();
            if (radioControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set the play button event handlers
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Setup playlist recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the application color
        if (appColor == -1) {
            appColor = AccentColors.getDefault(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null) {

            // Restore track info dialog state
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was under way when the activity went away. showingInfo
            // then becomes true, so the playlist load below uses no age allowance.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Remember we need to start the first track if none was already playing
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches do not auto-play track 0; they still honour an
        // explicit AutoPlayTrack index.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // Is the playlist manager idle, neither loading nor expanding?
        if (!Radio99425_PlaylistManager.isLoadingOrExpanding(this)) {

            // No, expand it from what is specified in the resource file, if there is one
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99425_track_types, R.array.Radio99425_track_files);
            if (playlistExpandable) {

                // Enable the refresh action item
                needRefreshAction = true;

                // Load the saved playlist, accepting it up to 24 hours old,
                // or with no age allowance when track info is being restored
                boolean restoringTrackInfo = showingTrackInfo || showingInfo;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (restoringTrackInfo)
                    maxAgeMillisecs = 0;

                loadPlaylist(maxAgeMillisecs);
            } else {

                // Create the playlist from the resource files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio99425_track_files,
                        R.array.Radio99425_track_titles,
                        R.array.Radio99425_track_descriptions,
                        R.array.Radio99425_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {

            // The playlist manager is loading or expanding
            if (savedInstanceState == null) {

                // Determine whether the playlist can be expanded, which decides
                // whether the refresh button is needed
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99425_track_types, R.array.Radio99425_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio99425_PlaylistManager.isLoadingOrExpanding(this)) {

                // The playlist manager is still working
                showRefreshSpinner();
            }
        }

        // Set the volume control stream to the music (media) type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet, so text colours come from the toolbar theme until
        // onToolbarSwatchReady passes real ones.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK and cancel both end showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog result = null;

        switch (dlgId) {
            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdlg = new ProgressDialog(this);
                result = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and drops the pending item.
                // With no task, the dialog just closes by itself.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(dlgId);
                break;
        }

        return result;
    }

    /**
     * The share item is pinned to the action bar with its icon. The refresh item is kept only when
     * needed, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu. This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        // Hide or show the refresh item
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Create the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task and dropping the item keeps a late callback from posting an info dialog
     * for this instance.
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

    /**
     * Repeat items count as handled only with a playlist. Shuffle items leave handled false, so
     * the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share: {

                // Share the current track
                String shareText = "";

                // An active service's now-playing text is used unless it equals the no_track
                // string, and a shareable current item appends a space and its URI. Without an
                // active service, the local current item's text comes from buildListeningToText.
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += nowPlaying.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningToText(currentItem);
                }

                // Empty text falls back to the app label, as in the context menu's share.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getLabel(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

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

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:

                if (audioService != null) {

                    // Stop the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saving first records the scroll row and state before the expand replaces the list.
            case R.id.refresh:

                // Refresh the playlist
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saving on every pause keeps the stored scroll row current for restoreListScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills five sections, hiding heading, divider
     * and text when a value is empty. For the progress dialog it starts the right fetch task for
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dialog) {
        super.onPrepareDialog(dlgId, dialog);

        if (dlgId == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is prepared without showingTrackInfo, such as after it was
            // dismissed.
            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling before layout would clamp to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dlgId == DIALOG_GETTING_TRACK_INFO) {
            // A null pending item, for example after a cancel, closes the progress dialog instead
            // of fetching.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                // Live streams fetch stream metadata unless this URI failed last time. Files read
                // tags from the asset or from the remote URI.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete(String artist, String album, String year, String html) {

                                // The fetched HTML is parsed into stream statistics; the artist,
                                // album and year arguments are not used for streams.
                                showTrackInfo(item, TrackInfo2.parse(html));
                            }

                            @Override
                            public void onError(String html) {
                                // Recording the failing URI makes hasNewHtml false for it, so the
                                // next request skips straight to the plain dialog.
                                lastBadHtml = item.uri;
                                // No track info: the item is shown alone.
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {

                    pendingTrackInfoItem = item;

                    // For files, the dialog shows the fetched tags under the title.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {

                            // Null tags (no track info) show the item alone.
                            showTrackInfo(item, null, tags);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // With folder "music" and URI "a.mp3", the asset path is
                            // "music/a.mp3". A null or empty folder leaves the URI as is.
                            if ((folder != null) && (!("".equals(folder))))
                                filePath = folder + "/" + filePath;

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, no task runs; the dialog shows the
                            // item's title and description with every tag section cleared.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {

                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {

                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. A grant sets the sound for the remembered
     * track, with code 3 mapped to the alarm type 4, and a refusal does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] perms,
                                           int[] grantResults) {

        // The request code lets us know what to do with the result
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the ringtone
                    setSoundFromTrack(pendingTrackIndex, 1);
                }

                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the notification sound
                    setSoundFromTrack(pendingTrackIndex, 2);
                }

                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the alarm sound
                    setSoundFromTrack(pendingTrackIndex, 4);
                }

                break;
            }

            default:

                super.onRequestPermissionsResult(requestCode, perms, grantResults);

                break;
        }

        // Clear any remembered permission request
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. A SAVED status reloads the file with a one-day allowance,
     * EXPANDED expands again, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio99425_PlaylistManager.readStatus(this);

            switch (status) {

                case SAVED:
                {
                    long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAgeMillisecs);
                    break;
                }

                case EXPANDED:
                    expandPlaylist();
                    break;

                default:
                    break;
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
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The info dialog's scroll offset is stored only while the
     * dialog is showing, and the pending item only while a fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, and registers the three local
     * receivers. Each receiver is created only when its field is null, so a second start before
     * onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so we can control playback
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // A START action with player type 3 creates or reaches the service without asking
                // it to play anything.
                Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);

                // Add player type
                intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the cache service, which merges this station's cache file
        if (!cacheServiceBound) {
            // bindService reports whether the bind was accepted, so a refused bind is tried again
            // on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create an intent filter for the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            // Create a filter for the audio service broadcasts
            intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Register the audio service broadcast receiver
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            // Create a filter for the ringtone service broadcasts
            intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                // Register the ringtone service broadcast receiver
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create local playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;

            // Create a filter for the playlist manager broadcasts
            intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                // Register the playlist manager broadcast receiver
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Initialize the UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then stops
     * background sync and blinking, unbinds both services and unregisters all three receivers,
     * undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If we are doing our own expanding, save the playlist.
        if (playlistExpandable) {
            if (!Radio99425_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Shut down the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused
        if (blinkTimer != null)
            blinkTimer.stop();
        // Left visible, so the time is not hidden if blinking stopped on an invisible tick.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Unbind from audio service, also when the bind is still in flight
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Clear UI
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh spinner when activity is no longer visible
        hideRefreshSpinner();
    }

    /**
     * A background colour of -1 leaves the controls background unchanged; the text colours are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackColor, int swatchTextColor) {

        if (swatchBackColor != -1) {

            // Update the media controls background
            toolbarColor = swatchBackColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Progress update runnable
    //

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Writes the service position as progress and time text, with -1 as "0:00". It
            // reschedules itself 1000 ms later only while playing, on the seek bar when present,
            // otherwise on the time view.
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

                    // If it is playing, set an update timer
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If it is playing, set an update timer
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    //
    // Cache sync task
    //

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of the playlist and services goes
         * through this reference.
         */
        Radio99425 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean anyChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.audioCacheService != null)) {

                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                if (audioService != null) {

                    // On another playlist the now-playing item is the empty item, which no entry
                    // matches, so every PLAYING or STREAMING entry here becomes STOPPED.
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlayingItem;
                    if (playlistsMatch)
                        nowPlayingItem = audioService.getCurrentItem();
                    else
                        nowPlayingItem = AudioItem.empty();

                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {

                        // Cancellation is checked once per item, so startCacheSync and onStop stop
                        // the loop between items.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry stays persistent only while keepCached holds
                                // (storage mounted) and its file is on disk. A non-persistent
                                // DOWNLOADED entry is promoted to persistent under the same test,
                                // or reset to NONE.
                                if (cacheItem.persistent) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is possible
                                // (a network is there) and the item is downloadable and not a live
                                // stream.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playlistsMatch || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The now-playing item becomes STREAMING, PLAYING or PAUSED from the
                            // service state. A service that is neither playing nor paused leaves
                            // the entry as set above.
                            if (playlistsMatch && isPlayingItem) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, status);
                                anyChanged = true;
                            }
                        }
                    }
                } else {

                    // Without a service, persistent entries that no longer pass are demoted, and
                    // DOWNLOADED entries are promoted or reset. Entries in every other state are
                    // skipped.
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {

                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.persistent) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean anyChanged = (Boolean) o;

            // Rows redraw only when an entry changed and the task was not cancelled.
            if (!isCancelled() && anyChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Blink timer
    //

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            // Each tick flips the time view between visible and invisible. The timer starts on
            // Paused and stops on Preparing, Playing and Stopped, and in onStop.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    //
    // Service broadcast receivers
    //

    // Audio Playback Broadcast Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Broadcasts are ignored unless the service is playing this playlist, so another
         * playlist's playback leaves this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackForThisPlaylist())
                return;

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
                // must carry a valid PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (ps) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to zero.
                    case Preparing:

                        // Show the current track name during prepare
                        if (audioService != null) {
                            String name = audioService.getNowPlayingText();
                            setTrackTitle(name);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Stopped resets progress and buttons. The title is blanked unless it is null
                    // or already the no_track text.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw and a cache sync follows after any state change, including states
                // the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            } else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is written to the seek bar when one is cached, and to the time
                // text either way.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. While stopped, any other text is blanked
                // unless the current title is null or no_track, matching the Stopped case.
                String name = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                if ((name == null) || (name.length() == 0))
                    name = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState ps = audioService.getState();
                    if (ps == AudioService.PlaybackState.Stopped) {

                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            name = "";
                        }
                    }
                }

                setTrackTitle(name);
            } else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it as is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list replaces ours with the saved repeat mode and current shuffle mode, is
            // synced into the service and the adapter, and is saved back to file. Blinking resumes
            // if this list is paused.
            if ("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should be switched to the loaded playlist
                boolean handToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // handToService is true when the service has no list or holds this activity's
                    // previous list. Only then is the loaded list forced into the service after
                    // the sync below.
                    handToService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }

                // A freshly loaded list takes the saved repeat mode and the shuffle mode from
                // getPlaylistMode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the list through its static current playlist, not through the
                // broadcast's extras.
                Playlist newPlaylist = Radio99425_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service points to the new playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update the external playlist
                    savePlaylistToFile();

                    // Update the active playlist
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If not playing, start blinking if we're still paused
                    if (audioService != null) {
                        if (isPlaybackForThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There is no saved playlist to load, so expand a new one
                expandPlaylist();
            } else if ("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the service should be switched to the expanded playlist
                boolean handToService = false;
                // Same hand-over rule as for a loaded list: the service takes the expanded list
                // only when it had none or held our previous one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    handToService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio99425_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service points to the new playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update the active playlist
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager had a list, so the spinner never outlives the
                // expand.
                hideRefreshSpinner();
            } else if ("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do, the list doesn't change
            } else if ("com.ixlevan.usaclassicrock.Radio99425.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING hides the spinner; other error statuses are ignored here.
                String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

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

    //
    // Service connections
    //

    // Defines callbacks for service bind, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service instance; the null checks below cover
            // a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Initialize the UI
            updatePlaybackUi();

            // If not playing, start blinking if we're still paused
            if (audioService != null) {
                if (isPlaybackForThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Make sure the playlist in the audio service matches ours
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service list that is the same playlist replaces ours, so the
                // activity and service share one object. A null or empty service list is replaced
                // with ours. A different non-empty list is left playing.
                Playlist playlistFromService = audioService.getPlaylist();
                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                    if (playlist.isSameAs(playlistFromService)) {

                        // Reuse the audio service playlist
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                } else {

                    // There is no playlist in the audio service; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // As in refreshPlaylistAdapter, playback starts only when the service is stopped,
                // or is paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // Start playing the requested track, if necessary
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);

                    // A requested index is consumed here and also cancels the play-first-track
                    // request, so at most one auto-play happens.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {

                    // Play the first track
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Defines callbacks for service bind, passed to bindService()
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The shared cache file is selected before this station's file is merged into it, then a
        // sync brings row states in line with the merged cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Open the shared cache and load this activity's cache
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge(Radio99425.AUDIO_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;

            // Clear any pending cache requests
            cacheRequest = null;
        }
    };
}
