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
 * Activity showing the radio playlist with play, pause and stop controls.
 */
public class Radio99443 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file returned by getPrefs, which holds the REPEAT_MODE and
     * PLAYLIST_MODE keys; the list scroll position lives in the separate per-activity file from
     * getPreferences instead.
     */
    private static final String AUDIO_PACKAGE_PREFIX = "com.ixlevan.usaclassicrock.AudioActivity";

    /* Extras passed to activity via intent. */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * When this boolean extra is true, onCreate leaves autoPlayOnStart false, so opening the
     * activity this way never starts track 0 on its own.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /* Saving playlist state. */
    private static final String LIST_INDEX_PARAM = "listIndex";
    /**
     * Written by savePlaylistState next to the list index, and only when a playlist exists at that
     * moment.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /* Saving instance state. */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, which may be null; onCreate reads it back so a stream whose lookup
     * failed is still skipped after the activity is recreated.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    private static final String REFRESH_NEEDED_FLAG_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_FLAG = "PlaylistIsExpandable";

    /**
     * The TRACK_INFO_* keys save the text shown in the track info dialog, so onPrepareDialog can
     * fill the dialog again after the activity is recreated without running the lookup a second
     * time.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /* Dialog id constants. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog; onPrepareDialog for this id is the place that
     * actually starts the metadata lookup, and it is removed rather than dismissed so that each
     * request runs that path again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to AccentColors.getLabel to build the fallback share text when nothing more specific
     * can be shared.
     */
    int appNameResId = -1; // -1 until resolved in onCreate()

    /**
     * Handed to the playlist manager for load, save and expand requests and to createLoadIntent,
     * so every request names the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio99443_playlist.json";
    /**
     * Merged into the cache service by cacheConnection right after that service switches to its
     * shared cache file.
     */
    private static final String CACHE_FILENAME = "Radio99443_cache.dat";

    /* Constants used to distinguish set ringtone operations and requests for
     * needed permissions.
     */
    private static final int RINGTONE_REQUESTED = 1;
    /**
     * These three values double as permission request codes: setRingtoneWithPermission passes the
     * type as the requestCode, and onRequestPermissionsResult switches on the same numbers to pick
     * the RingtoneManager type.
     */
    private static final int NOTIFICATION_REQUESTED = 2;
    private static final int ALARM_REQUESTED = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult tells it apart from the
     * permission codes 1 to 3 by this value.
     */
    private static final int WRITE_SETTINGS_REQUESTED = 50;

    /**
     * The pair of pending fields holds the ringtone request that is waiting on a permission
     * answer; -1 in both means nothing is pending, and every accept, decline or cancel path resets
     * them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingIndex = -1;

    // The player type determined in onStart()
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, saved in instance state; the Stopped handling compares it
     * with the no_track string to decide whether the title shown is a real track name.
     */
    private String statusText;

    private static boolean ready = true;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" tag.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    //*** Menu items
    // Context menu only
    private boolean ringtoneMenuEnabled = false;
    /**
     * While a flag in this group is false, onCreateItemContextMenu adds no entry for it and
     * onContextItemSelected ignores its group id.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    // Context menu and option menu
    private boolean shareMenuEnabled = true;
    /**
     * shareMenuEnabled controls the row context-menu share entry, and shareActionEnabled controls
     * whether onCreateOptionsMenu keeps the toolbar share item as an always-shown icon or removes
     * it.
     */
    private boolean shareActionEnabled = true;

    // MARK: - C:
    // MARK: PlaylistCacheSyncTask Class
    // MARK: -

    final class PlaylistCacheSyncTask extends AsyncTask
    {
        // MARK: - C:
        // MARK: Members

        Radio99443   owner; // So we can get at cache service.

        //*** Task handlers
        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Walks the playlist once and reconciles each cached entry's persistent flag and state
            // with the keep-cached setting, files on disk and the player; the result tells
            // onPostExecute whether any row needs to be redrawn.
            boolean changed = false;
            // The playlist reference is read once, so if the activity swaps in a new playlist
            // mid-pass, this pass finishes on the old list and the next sync handles the new one.
            Playlist list = owner.playlist;

            // Without a bound cache service no entry is touched and the task returns false, so
            // nothing is redrawn.
            if ( ( list != null ) && ( owner.audioCacheService != null ) )
            {
                // The cache flags are sampled once per pass, so every item in this pass is judged
                // against the same keep-cached and auto-download values.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

                // With an audio service bound the pass also restarts queued downloads, stops stale
                // playing rows and mirrors the player state; without one only the persistent and
                // downloaded rules run.
                if ( owner.audioService != null )
                {
                    // The service's current item is used for the isCurrentItem test only when both
                    // lists are the same playlist; otherwise items are compared with
                    // AudioItem.empty().
                    boolean same = list.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = ( same ? owner.audioService.getCurrentItem() : AudioItem.empty() );
                    // Size is read once; the loop's isCancelled test lets cancel(true) from
                    // startCacheSync or onStop end the pass between items.
                    int size = list.size();

                    for ( int i=0; (( i<size ) && ( !isCancelled() )); i++ )
                    {
                        AudioItem item = list.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            // When the lists differ currentItem is the empty item, so this is
                            // expected to be false for every real track.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Tracks the cache service has no entry for are left alone, including
                            // the current-item mirroring below.
                            if ( owner.audioCacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem( uri );

                                // A persistent entry stays persistent only while kept cached with
                                // its file present on disk; failing either test, the flag is
                                // cleared.
                                if ( cacheItem.persistent )
                                {
                                    if ( !(( keepCached ) && ( Radio99443.isCachedFile( owner, cacheItem.fileName ) )) )
                                    {
                                        owner.audioCacheService.setItemPersistent( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A downloaded, non-persistent entry is promoted to persistent
                                    // under the same keep-cached and file test, or else reset to
                                    // NONE. Either way the row needs redrawing.
                                    if (( keepCached ) && ( Radio99443.isCachedFile( owner, cacheItem.fileName ) ))
                                    {
                                        owner.audioCacheService.setItemPersistent( uri, true );
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }

                                // The state is read from the same cacheItem object fetched above,
                                // after the persistent and downloaded rules have run.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED download is restarted only with auto-download on, and only
                                // for cacheable items that are not streams. The restart alone does
                                // not set changed.
                                if (( autoDownload ) && ( state == CacheItem.CacheState.QUEUED ))
                                {
                                    // Restart a queued download
                                    if ((item.isDownloadable()) && ( !item.type.isLiveStream() ))
                                    {
                                        // Example: with auto-download on, a QUEUED music file is
                                        // handed back to download, while a QUEUED live stream is
                                        // left QUEUED.
                                        owner.audioCacheService.download( item.uri );
                                    }
                                }
                                else if ((( state == CacheItem.CacheState.PLAYING ) ||
                                          ( state == CacheItem.CacheState.STREAMING )) &&
                                         (( !same ) || ( !isCurrentItem )))
                                {
                                    // Example: track 2 still shows PLAYING after the service moved
                                    // on to track 3, so track 2 becomes STOPPED; the current track
                                    // keeps its state here and is set by the mirror block below.
                                    owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // Mirroring runs for the current item only when it has a cache entry,
                            // since it sits inside the hasItem branch.
                            if (( same ) && ( isCurrentItem ))
                            {
                                // Mirror the player state on the current item
                                if ( owner.audioService.isPlaying() )
                                {
                                    if ( owner.audioService.isStreaming() )
                                    {
                                        owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused means the player is stopped or
                                    // preparing; continue skips the changed flag, so the row keeps
                                    // whatever state was set above.
                                    if ( !owner.audioService.isPaused() )
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                                }
                                // Any mirrored PLAYING, STREAMING or PAUSED state counts as a
                                // change, even when the entry already held that state.
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same persistent and downloaded rules as the branch above, minus everything
                    // that depends on the player.
                    int size = list.size();

                    for ( int i=0; (( i<size ) && ( !isCancelled() )); i++ )
                    {
                        AudioItem item = list.getItem( i );
                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( owner.audioCacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem( uri );

                                if ( cacheItem.persistent )
                                {
                                    if ( !(( keepCached ) && ( Radio99443.isCachedFile( owner, cacheItem.fileName ) )) )
                                    {
                                        owner.audioCacheService.setItemPersistent( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if (( keepCached ) && ( Radio99443.isCachedFile( owner, cacheItem.fileName ) ))
                                    {
                                        owner.audioCacheService.setItemPersistent( uri, true );
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( owner.playlist != null )
            {
                AudioCacheService service = owner.audioCacheService;
            }

            // Autoboxed to a Boolean here and unboxed again in onPostExecute.
            return ( changed );
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Runs on the UI thread after doInBackground returns, so touching the adapter here is
         * allowed.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;

            // A pass cancelled by a newer sync or by onStop never redraws, leaving that to the
            // newer pass.
            if (( isCancelled() == false ) && ( changed ))
            {
                if ( owner.recyclerView != null )
                {
                    // notifyDataSetChanged redraws every row, since the pass does not record which
                    // entries changed.
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        // Do this so cache states will be drawn.

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // MARK: - C:
    // MARK: Members

    private View trackInfoView;
    /**
     * Scroll offset of the track info text, taken from its scroll view in onSaveInstanceState,
     * reset to 0 by showTrackInfo and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; set from context menu group 6, saved as a
     * Parcelable, and cleared when the lookup completes, fails or its progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Lookup task in flight, so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask currentLoadTask;

    /**
     * hasNewHtml compares a stream uri with this value, and the stream error callback sets it to
     * the item's uri, so a stream whose lookup failed is not fetched again.
     */
    volatile String lastBadHtml; // The last text processed that had no metadata

    /**
     * True when the resource arrays describe a playlist the manager must expand; it gates the save
     * in onStop and the reload in onRestart and is kept across recreation.
     */
    private boolean playlistExpandable;

    // Whether to autoplay the first track once the playlist and service are ready.
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last non -1 color from onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only while refreshNeeded is true; null otherwise, which makes
     * showRefreshAction record progressRunning instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh progress should be shown; it survives until the menu exists and is saved
     * in instance state under its own literal key.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true when a playlist load is
     * requested for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled; saved so the
     * dialog text can be rebuilt.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist; when it is the same as the service's list, onServiceConnected
     * replaces it with the service's object so both share one instance.
     */
    private Playlist playlist;

    private AudioCacheBinding pendingCacheCallback;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The single running cache sync; startCacheSync cancels it before starting another, and onStop
     * cancels and clears it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Never found in onCreate; resetProgress looks it up on demand, and onStop clears it together
     * with trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Audio service is bound for duration of activity.
    private AudioService audioService;
    /**
     * Set by cacheConnection; the context menu actions fall back to started-service intents while
     * it is still null.
     */
    private AudioCacheService audioCacheService;

    // Colors
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Secondary color from ThemeUtils.getSecondaryColor, recomputed each time applyThemeColor
     * runs.
     */
    private int derivedThemeColor = 0xdfffffff; // Derived from the above
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is true from
     * the bindService call until onStop; onStart binds again only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService, so it is true as soon as the bind is accepted, before
     * cacheConnection reports the connection.
     */
    private boolean cacheServiceBound;

    // Current state of the blinking time display
    private boolean timeVisible = false;

    /**
     * Created with the activity on the UI thread; the track-info paths post their dialog changes
     * through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index from the AutoPlayTrack intent extra, -1 when none; whichever of onServiceConnected and
     * refreshList first sees both a playlist and a service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // MARK: - C:
    // MARK: BlinkListener Callback

    // Toggles the current time display while paused.
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public final void run()
        {
            // Each tick applies timeVisible and then flips it, so consecutive ticks alternate
            // between showing and hiding the current time.
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Pass-through with no menu changes of its own.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true without reaching super; for repeat items with no playlist, and for
     * any item not listed, the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // MARK: - C:
            // MARK: Option Actions

            case R.id.share:
                // Share text comes, in order, from the active service's now-playing text and item
                // link, then from the playlist's current item, and finally from the app name.
                String text = "";

                if (( audioService != null ) && ( audioService.isActive() ))
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing, so it is treated like an
                    // empty title.
                    if (( title != null ) && ( title.length() > 0 ) &&
                        ( !title.equals( getString(R.string.no_track) ) ))
                    {
                        text = getString( R.string.listening_to, title );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (( currentItem != null ) && ( currentItem.isShareable() ))
                    {
                        if ( text.length() > 0 )
                        {
                            text += " ";
                        }

                        // Example: a title of "Song A" gives the listening_to text for "Song A",
                        // and a shareable current item then appends a space and its uri; with no
                        // usable title only the uri is shared.
                        text += currentItem.uri;
                    }
                }
                else if (( playlist != null ) && ( playlist.getCurrentIndex() != -1 ))
                {
                    // describeItem already wraps its result in listening_to, or returns an empty
                    // string that falls through to the fallback below.
                    text = describeItem( playlist.getCurrentItem() );
                }

                if ( text.length() == 0 )
                {
                    text = getString( R.string.listening_to, AccentColors.getLabel(this, appNameResId) );
                }

                // A plain ACTION_SEND with text/plain, started without an explicit chooser.
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );

                startActivity( intent );

                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    // The stop reaches the service as a started-service intent carrying its stop
                    // action, not as a direct method call.
                    Intent stop = new Intent( audioService.getStopAction(), null,
                                              this, audioService.getClass() );
                    startService( stop );
                }
                handled = true;
                break;

            // The repeat items count as handled only while a playlist exists; setRepeatMode also
            // updates the service and saves the mode.
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null
                    );
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            // Always shows the no_current_track toast; the list is never scrolled here.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, then asks the manager to expand the playlist
                // again; expandPlaylist shows the refresh progress, and the PLAYLIST_EXPANDED or
                // ERROR broadcast hides it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        if ( !handled )
        {
            handled = super.onOptionsItemSelected( item );
        }

        return ( handled );
    }


    // MARK: - C:
    // MARK: AudioServiceReceiver Class

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's playback never changes these controls.
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            int position;
            RecyclerView.Adapter adapter;

            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {

                String stateName =
                    intent.getStringExtra( "com.ixlevan.usaclassicrock.extra.STATE" );
                intent.getIntExtra( "com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0 );
                // Enum.valueOf throws when the extra is missing or names an unknown state.
                switch ( AudioService.PlaybackState.valueOf( stateName ) )
                {
                    // Preparing shows the pause button, stops any blinking and resets the seek bar
                    // and time to zero before audio starts.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    // The title is cleared only when it held a real track name; a null title or
                    // the no_track placeholder is left alone.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( ( statusText != null ) &&
                            ( !statusText.equals( getString( R.string.no_track ) ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    // updateNowPlaying also starts progressUpdater, which keeps the time and seek
                    // bar moving once a second.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time display until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update appearance of audio list items.

                adapter = recyclerView.getAdapter();
                // Rows are redrawn so the playing and paused markers follow the new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // The cache states follow the new playback state.
                startCacheSync();
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals( action ))
            {
                // Both branches update the time text from the position extra, default 0; only the
                // seek bar update depends on the bar having been looked up.
                if ( seekBar != null )
                {
                    position = intent.getIntExtra( "com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime(
                        TimeFormatter.format( position ) );
                }
                else
                {
                    position = intent.getIntExtra( "com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0 );
                    setCurrentTime(
                        TimeFormatter.format( position ) );
                }
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                // The placeholder replaces an empty or missing text.
                String text =
                    intent.getStringExtra(
                        "com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT" );

                if (( text == null ) || (text.length() == 0))
                {
                    text = getString( R.string.no_track );
                }
                else
                {
                    // Example: the service is stopped and the title shows a real track name, so a
                    // late now-playing text becomes an empty title instead of bringing that track
                    // back.
                    if ( audioService != null &&
                        ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
                    {
                        if ( ( statusText != null ) &&
                            ( !statusText.equals( getString( R.string.no_track ) ) ) )
                        {
                            // Status was previously set to actual track title
                            text = "";
                        }
                    }
                }
                setTrackTitle( text );
            }
            else if ( !"com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals( action ) &&
                      "com.ixlevan.usaclassicrock.broadcast.ERROR".equals( action ) )
            {
                // The error message from the service replaces the track title; a missing message
                // leaves the title unchanged.
                String msg = intent.getStringExtra( "com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE" );

                if ( msg != null )
                {
                    setTrackTitle( msg );
                }
            }

        }
    }

    // MARK: - C:
    // MARK: AudioCacheServiceReceiver Class

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    // MARK: - C:
    // MARK: SetRingtoneReceiver Class

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !"com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    // MARK: - C:
    // MARK: PlaylistManagerReceiver Class

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // playlistIsSame is true when the service has no playlist or holds this one, and only
            // then is the new list handed to the service.
            if ( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                boolean playlistIsSame = false;

                if ( audioService != null )
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistIsSame = (( audioServicePlaylist == null ) ||
                                      ( audioServicePlaylist.isSameAs(playlist) ));
                }

                // Try to retain most current playlist 'mode' settings

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf( getPrefs().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
                // Repeat mode comes from the saved preference, default OFF, and shuffle mode from
                // getPlaylistMode, so the modes last chosen by the user override those in the
                // loaded list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the loaded list through its static current playlist; the
                // broadcast only signals that it is ready.
                Playlist savedList = Radio99443_PlaylistManager.getCurrentPlaylist();

                if ( savedList != null )
                {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried onto the new list before refreshList,
                    // so the adapter and any autoplay see the right current index; savePlaylist
                    // then writes the merged list back.
                    setCurrentPlaylistInternal( playlist );
                    refreshList();
                    savePlaylist();

                    // playlistIsSame was computed against the old playlist, and it can only be
                    // true when audioService was non-null.
                    if ( playlistIsSame )
                    {
                        audioService.setPlaylist( playlist );
                        // The same player type value, 3, that every start and handover in this
                        // class uses.
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a reload the blinking time display starts again when the service is
                    // paused on this playlist.
                    if (( audioService != null ) &&
                        ( isPlayingThisPlaylist() ) &&
                        ( audioService.getState() == AudioService.PlaybackState.Paused ))
                    {
                        startBlinking();
                    }
                }
            }
            else if ( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // With no saved playlist to load, the manager is asked to build one from the
                // resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request already asks the manager to save afterwards, and the refresh
                // progress is hidden.
                boolean playlistIsSame = false;

                if ( audioService != null )
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistIsSame = (( audioServicePlaylist == null ) ||
                                      ( audioServicePlaylist.isSameAs(playlist) ));
                }

                // Try to retain most current playlist 'mode' settings

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf( getPrefs().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedList = Radio99443_PlaylistManager.getCurrentPlaylist();

                if ( savedList != null )
                {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInternal( playlist );
                    refreshList();

                    if ( playlistIsSame )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ( !"com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                      "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // PLAYLIST_SAVED is ignored; for ERROR the status name is read from the extra and
                // turned into a PlaylistStatus.
                String statusName = intent.getStringExtra( "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS" );

                if ( statusName != null )
                {
                    // Enum.valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );

                    switch ( status )
                    {
                        // Only an expansion error has a visible effect; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            // Don't show refresh progress.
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
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it; for example, an empty name or an unbound service yields false
     * without touching the disk.
     */
    private static boolean isCachedFile( Radio99443 activity, String fileName )
    {
        boolean rc = false;

        if (( activity.audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ))
        {
            String path = activity.audioCacheService.getFilePath( fileName );
            File file = new File( path );

            if ( file.exists() == true )
            {
                rc = true;
            }
        }

        return ( rc );
    }

    /**
     * Undoes everything onStart set up and stops background UI work; the audioService reference
     * itself is kept until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // No save request is sent while the manager reports it is saving or expanding.
        if (( playlistExpandable ) &&
            ( !Radio99443_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // Cancelling here means no cache sync pass redraws rows while the activity is stopped.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // The blink timer is stopped here; onServiceConnected starts it again after the
        // next onStart binds.
        if ( blinkTimer != null )
        {
            // The time is forced visible, so it is not left hidden at a blink's off phase.
            blinkTimer.stop();
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }

        // Both flags are reset after unbinding, so the next onStart binds again. A bind still
        // pending is unbound too.
        if ( serviceBound || serviceBindRequested ) {
            // Unbinding also covers a bind that was requested but never connected, since
            // bindService already registered playConnection.
            unbindService( playConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( cacheServiceBound ) {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        // Each receiver is nulled after unregistering, so onStart creates and registers a fresh
        // one.
        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // These views are looked up again on demand by setTrackTitle and resetProgress.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Binds the audio and cache services if they are not bound, registers the three local
     * receivers, and refreshes the player display.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBindRequested ) {
            // Establish an initial binding to the audio service.

            serviceBindRequested = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent audio = new Intent(
                "com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class
            );
            audio.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

            bindService( audio, playConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !cacheServiceBound ) {
            cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Filters are built once per start; the receivers are nulled in onStop, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter( "com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ixlevan.usaclassicrock.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter( "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistReceiver, filter);
            }
        }

        // onStop keeps the audioService reference, so on a restart this refreshes from the old
        // service before the new binding connects; on first start it does nothing because
        // audioService is still null.
        updateNowPlaying();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved at every pause, so restoreScrollPosition returns to it later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Nothing is reloaded on restart unless the playlist is expandable.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Radio99443_PlaylistManager.getStatus(this);

            // An already expanded playlist is expanded again from the resources; a saved one is
            // reloaded if its copy is at most a day old.
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onCreate uses.
                schedulePlaylistLoad( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        /* Clean up resources */

        if ( currentLoadTask != null )
        {
            // Cancelling the lookup here keeps its callback from posting dialogs to a destroyed
            // activity.
            currentLoadTask.cancel( true );
            currentLoadTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor){
        // -1 means no toolbar color: the controls keep their background, and applyThemeColor still
        // runs with textColor.
        if(color!=-1){
            toolbarColor=color;
            // The controls bar may be absent, in which case only the text color is applied below.
            LinearLayout lLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (lLayout!=null){
                lLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data )
    {
        // The permission is checked directly with canWriteSettings, since resultCode from the
        // settings screen says nothing about the grant.
        if ( requestCode == WRITE_SETTINGS_REQUESTED )
        {
            if ( canWriteSettings() )
            {
                // Continues the pending request into the storage permission step only when both
                // pending values were recorded.
                if (( pendingPermissionType != -1 ) && ( pendingIndex != -1 ))
                {
                    setRingtoneWithPermission( pendingPermissionType, pendingIndex );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup is in progress; onCreate treats its
        // presence as track info being pending.
        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
        }

        savedInstanceState.putString( LAST_BAD_HTML_KEY, lastBadHtml ); // Can be null

        savedInstanceState.putBoolean( SHOWING_TRACK_INFO_DIALOG_KEY, showingTrackInfo );

        // The scroll offset is saved only while the dialog is shown and its view has been
        // inflated.
        if ( showingTrackInfo && trackInfoView != null )
        {
            // Scroll offset is restored in onPrepareDialog()

            View scroller = trackInfoView.findViewById( R.id.scrollview );
            if ( scroller != null )
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
            }
        }

        savedInstanceState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle );
        savedInstanceState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum );
        savedInstanceState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist );
        savedInstanceState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear );
        savedInstanceState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast );
        savedInstanceState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription );

        // The literal key here must match the one onCreate reads back.
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressRunning );
        savedInstanceState.putBoolean( REFRESH_NEEDED_FLAG_KEY, refreshNeeded );
        savedInstanceState.putBoolean( EXPANDABLE_PLAYLIST_FLAG, playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Saves the list position, plus the playback state and current index when a playlist exists,
     * to the activity's private preferences.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // Save current list position for next use.

            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example on an empty list, is saved as 0, so the list later scrolls
            // to the top.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences savedState =
                getPreferences(Context.MODE_PRIVATE);
            if (savedState != null)
            {
                SharedPreferences.Editor ed = savedState.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_PARAM, index);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the share text for an item: title with its details in parentheses,
     * followed by the item's link where it has one.
     */
    private String describeItem( AudioItem item )
    {
        String text = "";

        if ( item != null )
        {
            String title = item.title;

            if (( title != null ) && ( title.length() > 0 ))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
                boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
                boolean hasYear = ( year != null ) && ( year.length() > 0 );

                // Example: title "T" with artist "A" and year "1970" gives "T (A, 1970)"; with
                // only album "B" it gives "T (B)"; with only year "1970" it gives "T (1970)"; with
                // none of the three the title stays "T".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";

                    if ( hasArtist )
                    {
                        details = details + artist;
                        if ( hasAlbum )
                        {
                            details = details + ", " + album;
                        }
                        if ( hasYear )
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if ( !hasAlbum )
                    {
                        if ( hasYear )
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if ( hasYear )
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if ( item.isShareable() )
                {
                    // The title is non-empty on this path, so a shareable item always gives the
                    // title, a space and the uri.
                    text = ( title.length() > 0 ? title + " " : title ) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // An item with no title falls back to its bare uri, or stays empty when the uri is
                // empty too.
                String uri = item.uri;
                if (( uri != null ) && ( uri.length() > 0 ))
                {
                    text = item.uri;
                }
            }
        }

        // The text is wrapped in listening_to; an empty text stays empty, so callers use their
        // fallback.
        return ( text.length() > 0 ? getString( R.string.listening_to, text ) : "" );
    }

    /**
     * @param shuffleMode Specifies how the playlist should be reordered
     * @param message Can be null or zero length string if a Toast is not desired
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is written to the activity's list, to the service's list, which may be the same
        // object, and to the preferences that getPlaylistMode reads first.
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if ( audioService != null )
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if ( audioServicePlaylist != null )
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Updates the service through its setRepeatMode method and the activity's list through its
     * field, then saves the mode under REPEAT_MODE, which the playlist receivers read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Adopts a newly loaded playlist in the audio service, keeping the
     * service's current track where the lists match.
     */
    private void setCurrentPlaylistInternal( Playlist newList )
    {
        // Nothing happens without a service and a new list; when the service holds no list yet,
        // the new list is simply handed to it.
        if (( audioService != null ) && ( newList != null ))
        {
            Playlist current = audioService.getPlaylist();

            if ( current != null )
            {
                Playlist.isDebugEnabled();

                // When the service's list still matches the activity's old playlist, no index is
                // carried over and only the playback state is copied.
                if ( !current.matches( playlist ) )
                {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // handing over the new list.
                    if ( !current.isSameAs( newList ) )
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service list's current index is trusted only when the item at that index
                    // is the service's current item; otherwise the current item is looked up in
                    // the new list.
                    if (( index == -1 ) ||
                        ( !AudioItem.areSame( current.getItem( index ), audioService.getCurrentItem() ) ))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if ( item != null )
                        {
                            // Example: the service is on an item that sits at index 4 in its list
                            // but at index 7 in the new one, so lookup by item gives 7; if that
                            // fails, lookup by uri is tried.
                            index = newList.indexOf( item );
                            if ( index == -1 )
                            {
                                index = newList.indexOf( item.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index in place.
                    if ( newList.isValidIndex( index ) )
                    {
                        newList.setCurrentIndex( index );
                    }
                }

                // Copying the service state keeps the list's playbackState, which
                // savePlaylistState stores, in step with the player.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newList );
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if ( blinkTimer != null )
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Needs the time view as well, because stopping also forces the time visible so it is not
        // left hidden.
        if ( blinkTimer != null && currentTimeView != null )
        {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up on demand because onStop clears it and onCreate never sets it.
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    private void setCurrentTime( String time )
    {
        // Looked up on demand, so it works both before the controls inflate and after a view
        // change.
        if ( currentTimeView == null )
        {
            currentTimeView =
                (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    private void setTrackTitle( String title )
    {
        // Stored even when the title view is missing, so onSaveInstanceState still has the latest
        // text.
        statusText = title; // Saved in lifecycle

        if ( trackTitleView == null )
        {
            trackTitleView =
                (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    // Whether the audio service is playing this activity's playlist.
    private boolean isPlayingThisPlaylist()
    {
        return (( audioService != null ) &&
                ( playlist != null ) &&
                ( playlist.isSameAs(audioService.getPlaylist()) ));
    }

    private void updatePlayPauseButtons( boolean playing )
    {
        // Example: the service is playing a different playlist, so showPause is false and the play
        // button stays visible here; the two buttons are always set to opposite visibilities.
        boolean showPause = (( playing ) && ( isPlayingThisPlaylist() ));

        if ( playButton == null )
        {
            playButton =
                (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton =
                (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void updateNowPlaying()
    {
        // Nothing is refreshed unless the service is playing this activity's playlist.
        if ( audioService != null && isPlayingThisPlaylist() )
        {
            if ( audioService.isActive() )
            {
                // The title is set only when the view was dropped, by onStop or playTrack; in
                // other cases the broadcasts keep it current.
                if ( trackTitleView == null )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                setCurrentTime( position != -1 ? TimeFormatter.format( position ) : "0:00" );

                if (( audioService.isPlaying() ) && ( currentTimeView != null ))
                {
                    // Starts the once-a-second progressUpdater, which keeps posting itself for as
                    // long as the service reports playing.
                    currentTimeView.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                setCurrentTime( "0:00" );
            }

            updatePlayPauseButtons(
                audioService.isPlaying()
            );
        }
    }

    /**
     * Asks the manager to save the activity's playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent i = new Intent(
            "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.SAVE", null, this,
            Radio99443_PlaylistManager.class
        );
        i.putExtra(
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME
        );

        // The list must be placed in the manager's static holder before the service starts,
        // because the save request carries only the file name.
        Radio99443_PlaylistManager.setCurrentPlaylist( playlist );

        startService( i );
    }

    private void showRefreshAction()
    {
        // Before the menu exists the request is remembered in progressRunning, and
        // onCreateOptionsMenu calls this again once the refresh item is found.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressRunning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, save it and
     * broadcast PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio99443_PlaylistManager.class
        );

        // The expander supplies the key, source, modes and id for the list the manager fills in;
        // repeat starts OFF, and the PLAYLIST_LOADED handling later reapplies the saved repeat
        // mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.key = "Radio99443/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // Set before startService, since the manager reads this holder when it expands the list.
        Radio99443_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99443_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99443_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99443_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99443_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( intent );

        showRefreshAction();
    }

    /**
     * The manager loads PLAYLIST_FILENAME when its copy is no older than maxAgeMillis and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 to force a fresh load.
     */
    private void schedulePlaylistLoad( long maxAgeMillis )
    {
        Intent intent = new Intent(
            "com.ixlevan.usaclassicrock.Radio99443.PlaylistManager.action.LOAD",
            null, this, Radio99443_PlaylistManager.class
        );
        intent.putExtra(
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME
        );
        intent.putExtra(
            "com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis
        );

        startService( intent );
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE preference, then the activity's playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // The mode saved by setShuffleMode comes first.
        SharedPreferences prefs = getPrefs();
        // valueOf below throws if the stored name is not a ShuffleMode constant.
        String savedMode = ( prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null );
        if ( savedMode != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf( savedMode );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ( shuffleMode );
    }

    private SharedPreferences getPrefs()
    {
        return ( getSharedPreferences( AUDIO_PACKAGE_PREFIX, Context.MODE_PRIVATE ) );
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults )
    {
        // The request code is one of the type constants that setRingtoneWithPermission passed, and
        // each grant maps it to the matching RingtoneManager type.
        switch ( requestCode )
        {
            case RINGTONE_REQUESTED:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingIndex holds the playlist index chosen in the context menu.
                    setRingtone( this.pendingIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case NOTIFICATION_REQUESTED:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone( this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case ALARM_REQUESTED:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone( this.pendingIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default :
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared after every result, including request codes passed to the base class, so a stale
        // request never runs later.
        this.pendingPermissionType = -1;
        this.pendingIndex = -1;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager still counts as telephony available; only PHONE_TYPE_NONE
        // marks the device as having no phone.
        boolean telephonyAvailable = true;
        TelephonyManager tm =
            (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

        if ( tm != null &&
            ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) )
        {
            telephonyAvailable = false;
        }

        return ( telephonyAvailable );
    }

    /**
     * Checks if external storage is mounted.
     *
     * @return (boolean) {@code true} if external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String ringtoneTypeName( int type )
    {
        final int resId;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return ( getString(resId) );
    }

    /**
     * @param type
     *            A {@link RingtoneManager} ringtone type
     */
    private void setRingtone( int position, int type )
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony for the ringtone type; each failure shows its own toast.
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = null;

                if ( playlist.isValidIndex(position) )
                {
                    item = playlist.getItem(position);
                }

                if ( item != null )
                {
                    if ( item.type.isLiveStream() ) // STREAM
                    {
                        String typeName = ringtoneTypeName( type );
                        String msg = getString(
                            R.string.unable_to_set_live_stream, typeName
                        );
                        Toast.makeText(
                            this, msg, Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone.
                        if ( ( hasTelephony() ) ||
                            ( type != RingtoneManager.TYPE_RINGTONE ) )
                        {
                            // SetRingtoneService gets the item, the playlist folder and the type,
                            // and reports back through the broadcasts that SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(
                                this, SetRingtoneService.class
                            );
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            String typeName = ringtoneTypeName( type );
            String msg = getString(
                R.string.unable_to_set_no_external_storage, typeName
            );
            Toast.makeText(
                this, msg, Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Records the pending pair, then asks for confirmation before opening the system
     * write-settings page; the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission( final int type, final int index )
    {
        pendingPermissionType = type;
        pendingIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE :

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            // The package: uri opens the write-settings page for this app's own
                            // package.
                            intent.setData( Uri.parse( "package:com.ixlevan.usaclassicrock" ) );

                            startActivityForResult(
                                intent, WRITE_SETTINGS_REQUESTED
                            );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE :
                        default :

                            // Declining clears the pending pair, so onActivityResult has nothing
                            // to continue.
                            pendingPermissionType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingPermissionType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * The pending pair is recorded first, since the permission callbacks below use it after this
     * method returns.
     */
    private void setRingtoneWithPermission(final int type, final int index )
    {
        pendingPermissionType = type;
        pendingIndex = index;

        // Request storage permission if needed
        if ( ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is made only after the user confirms the
            // dialog, with pendingPermissionType as its request code.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE :
                                    ActivityCompat.requestPermissions(
                                        Radio99443.this,
                                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE :
                                default :
                                    pendingPermissionType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingPermissionType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(
                this,
                new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type
            );
            // Returning here leaves the pending pair set for onRequestPermissionsResult, which
            // calls setRingtone with pendingIndex.
            return;
        }

        // Storage is already granted, so the type maps straight to the RingtoneManager type;
        // unknown types do nothing.
        switch ( type )
        {
            case RINGTONE_REQUESTED :
                setRingtone( index, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_REQUESTED :
                setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_REQUESTED:
                setRingtone( index, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(
        String messageText,
        DialogInterface.OnClickListener clickListener, // handles both the positive and negative button
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage( messageText )
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // The toast is created once with empty text, then retargeted for each message.
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean can_write = true;

        // Below Android 6.0 no write-settings grant exists, so this is always true there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            can_write = Settings.System.canWrite( this );
        }

        return ( can_write );
    }

    /**
     * Example: lastBadHtml holds the uri of a stream that failed, so asking again for that stream
     * returns false, while another stream or a null lastBadHtml returns true; a null uri always
     * returns false.
     */
    private boolean hasNewHtml( String uri )
    {
        return (( uri != null ) && ( !uri.equals( lastBadHtml ) ));
    }

    /**
     * Lowercases the joined string, giving "radio_event".
     */
    private static String getEventName()
    {
        return ("Radio" + "_event").toLowerCase();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }

    /* MARK: - C:
     * MARK: PlaylistAdapter.ItemClickListener Implementation
     */
    @Override
    public final void onItemClick( int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return ( false );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return ( true );
    }

    /* MARK: - C:
     * MARK: PlaylistAdapter.ContextMenuListener Implementation
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // Each entry's item id is the row position and its group id names the action (6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share), which onContextItemSelected
        // decodes.
        if (( playlist != null ) &&
            ( playlist.isValidIndex(position) ))
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                // An index that is valid but holds no item still gets a generic header and the
                // other entries, but no track info entry.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneMenuEnabled )
            {
                // The ringtone entry also needs telephony, matching the check in setRingtone.
                if ( hasTelephony() )
                {
                    menu.add(
                        1, position, 0, R.string.audio_context_menu_ringtone
                    );
                }
            }

            if ( notificationMenuEnabled )
            {
                menu.add(
                    2, position, 0, R.string.audio_context_menu_notification_sound
                );
            }

            if ( alarmMenuEnabled )
            {
                menu.add(
                    3, position, 0, R.string.audio_context_menu_alarm_sound
                );
            }

            if ( shareMenuEnabled )
            {
                menu.add(
                    4, position, 0, R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the playlist position; -1 means no position and goes to the base
        // class.
        int itemId = item.getItemId();
        if ( itemId == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        // Track info is checked before the switch; the progress dialog's prepare step starts the
        // lookup for pendingItem.
        if ( groupId == 6 )
        {
            // Track info
            if ( playlist != null )
            {
                AudioItem selected = playlist.getItem( itemId );
                if ( selected != null )
                {
                    pendingItem = selected;
                    showDialog( DIALOG_GETTING_TRACK_INFO );
                }
            }
            return true;
        }

        switch ( groupId )
        {
            case 1:
                if ( ringtoneMenuEnabled )
                {
                    // Ringtone-type actions need the write-settings grant first; the storage
                    // permission is then checked inside setRingtoneWithPermission.
                    if ( canWriteSettings() )
                    {
                        setRingtoneWithPermission( RINGTONE_REQUESTED, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( RINGTONE_REQUESTED, itemId );
                    }
                }
                break;

            case 2:
                if ( notificationMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        setRingtoneWithPermission( NOTIFICATION_REQUESTED, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( NOTIFICATION_REQUESTED, itemId );
                    }
                }
                break;

            case 3:
                if ( alarmMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        setRingtoneWithPermission( ALARM_REQUESTED, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( ALARM_REQUESTED, itemId );
                    }
                }
                break;

            case 4:
                if ( shareMenuEnabled )
                {
                    // The intent stays null when the item or playlist is missing, and only a toast
                    // is shown then.
                    Intent intent = null;

                    if ( playlist != null )
                    {
                        AudioItem selected = playlist.getItem( itemId );
                        if ( selected != null )
                        {
                            String text = describeItem( selected );
                            // Fallback share text uses the app name, as the toolbar share
                            // action does.
                            if ( text.length() == 0 )
                            {
                                text = getString( R.string.listening_to, AccentColors.getLabel( this, appNameResId ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, text );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;

            case 11:
                // Download the track, then play it
                if ( playlist != null )
                {
                    // Only downloadable items that are not live streams are downloaded; anything
                    // else does nothing.
                    AudioItem selected = playlist.getItem( itemId );
                    if (( selected != null ) && ( selected.isDownloadable() ) && ( !selected.type.isLiveStream() ))
                    {
                        // Each PendingIntent gets its own IdGenerator.next() value, so neither is
                        // matched with an earlier PendingIntent for an equal intent.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;

                        // The play intent names the track index, player type, playlist id and
                        // manager prefix so the service can play the track once the download
                        // finishes, even without this activity.
                        Intent play = new Intent( "com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class );
                        play.putExtra( "com.ixlevan.usaclassicrock.extra.TRACK_INDEX", itemId );
                        play.putExtra( "com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3 );
                        if ( playlist != null )
                        {
                            play.putExtra( "com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id );
                        }
                        play.putExtra( "com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99443_PlaylistManager.getPrefix() );
                        if (( title != null ) && ( !title.isEmpty() ))
                        {
                            play.putExtra( "com.ixlevan.usaclassicrock.extra.TITLE", title );
                        }

                        // A load intent for the saved playlist file travels with the play intent,
                        // wrapped in a PendingIntent of its own.
                        Intent loadIntent = Radio99443_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
                        play.putExtra( "com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                                       PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, play, 0 );
                        if ( playPendingIntent != null )
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD command with autoplay set is started, carrying
                            // the same play PendingIntent.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.downloadFile( selected.uri, false, true, playPendingIntent );
                            }
                            else
                            {
                                Intent download = new Intent( "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                                              null, getApplicationContext(), AudioCacheService.class );
                                download.putExtra( "com.ixlevan.usaclassicrock.extra.FROM_URI", selected.uri );
                                download.putExtra( "com.ixlevan.usaclassicrock.extra.AUTOPLAY", true );
                                download.putExtra( "com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", playPendingIntent );
                                startService( download );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case 12:
                // Download for offline use
                if ( playlist != null )
                {
                    AudioItem selected = playlist.getItem( itemId );
                    if (( selected != null ) && ( selected.isDownloadable() ) && ( !selected.type.isLiveStream() ))
                    {
                        // Offline download uses a started-service DOWNLOAD command with autoplay
                        // false while the cache service is unbound.
                        if ( audioCacheService == null )
                        {
                            Intent download = new Intent( "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                                          null, getApplicationContext(), AudioCacheService.class );
                            download.putExtra( "com.ixlevan.usaclassicrock.extra.FROM_URI", selected.uri );
                            download.putExtra( "com.ixlevan.usaclassicrock.extra.AUTOPLAY", false );
                            startService( download );
                        }
                        else
                        {
                            audioCacheService.download( selected.uri );
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (( playlist != null ) && ( audioCacheService != null ))
                {
                    AudioItem selected = playlist.getItem( itemId );
                    if ( selected != null )
                    {
                        audioCacheService.cancelDownload( selected.uri );
                    }
                }
                break;

            case 14:
            case 15:
                playTrack( itemId );
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the service plays this playlist and the chosen row is
            // its current track; autostart is turned off first.
            case 16:
                if (( audioService != null ) && ( playlist != null ) &&
                    ( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( itemId ) ))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 17:
                if (( audioService != null ) && ( playlist != null ) &&
                    ( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( itemId ) ))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case 18:
                if (( audioService != null ) && ( playlist != null ))
                {
                    boolean removed = false;

                    // A current track is stopped before its cache size is set to 0; any other row
                    // just has its size reset, which needs the cache service.
                    if (( playlist.isSameAs( audioService.getPlaylist() ) ) && ( playlist.isCurrentIndex( itemId ) ))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        audioService.stopPlayback();
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemSize( playlist.getUri( itemId ), 0 );
                        }
                        removed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemSize( playlist.getUri( itemId ), 0 );
                        removed = true;
                    }

                    // The rows are redrawn only when a size was actually reset, so the cache
                    // markers update.
                    if ( removed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if ( playlist != null )
                {
                    AudioItem selected = playlist.getItem( itemId );
                    if ( selected != null )
                    {
                        // Deletion goes through a DELETE command while the cache service is
                        // unbound, and through a direct call otherwise.
                        if ( audioCacheService == null )
                        {
                            Intent delete = new Intent( "com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                                        null, getApplicationContext(), AudioCacheService.class );
                            delete.putExtra( "com.ixlevan.usaclassicrock.extra.FROM_URI", selected.uri );
                            startService( delete );
                        }
                        else
                        {
                            audioCacheService.deleteDownloadedFile( selected.uri );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Every group handled by the switch reports the item as consumed, even when its guard did
        // nothing.
        return true;
    }

    /* MARK: - C:
     * MARK: Core Activity Lifecycle Overrides
     */

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else, because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99443_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null){
            // The stub is swapped for the radio controls layout, which must happen before the
            // buttons are looked up below.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls rather than taking the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View replacedView = stub.inflate();
            if (replacedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route to onClick; the prev, next, shuffle and repeat cases there
        // apply only if those views get this listener some other way.
        if (playButton == null) {
            playButton =
                (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton =
                (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of the list when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appNameResId == -1 ) // not yet resolved
        {
            appNameResId = AccentColors.getDefault( this );
        }

        // Becomes true when the dialog was showing or a lookup was in progress, which forces a
        // fresh playlist load below.
        boolean trackInfoPending = false; // Track info dialog showing or being fetched

        // Load saved data
        if (savedInstanceState != null) {

            showingTrackInfo =
                savedInstanceState.getBoolean( SHOWING_TRACK_INFO_DIALOG_KEY );
            trackInfoPending = showingTrackInfo;

            lastBadHtml =
                savedInstanceState.getString( LAST_BAD_HTML_KEY ); // Can be null

            pendingItem =
                (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
            if ( pendingItem != null )
            {
                trackInfoPending = true;
            }

            trackInfoTitle =
                savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
            trackInfoAlbum =
                savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
            trackInfoArtist =
                savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
            trackInfoYear =
                savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
            trackInfoShoutcast =
                savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
            trackInfoDescription =
                savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );

            trackInfoScrollY =
                savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );

            statusText =
                savedInstanceState.getString( "StatusText" );
            // Restoring the title through setTrackTitle also fills in the title view if it already
            // exists.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            progressRunning =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
                );

            refreshNeeded =
                savedInstanceState.getBoolean( REFRESH_NEEDED_FLAG_KEY );
            playlistExpandable =
                savedInstanceState.getBoolean( EXPANDABLE_PLAYLIST_FLAG );
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if ( intent != null )
        {
            autoPlayTrack =
                intent.getIntExtra( EXTRA_AUTOPLAY_TRACK_INDEX, -1 );

            fromNotification =
                intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Example: after a rotation savedInstanceState is non-null, so autoPlayOnStart is false
        // and nothing restarts; a fresh launch from the launcher sets it true.
        autoPlayOnStart =
            (( savedInstanceState == null ) && ( fromNotification == false ));

        // When the manager is already loading or expanding, no new request is made; its pending
        // broadcast delivers the list instead.
        if ( !Radio99443_PlaylistManager.isLoadingOrExpanding(this) ) {

            playlistExpandable =
                Playlist.isExpandable(
                    this, R.array.Radio99443_track_types, R.array.Radio99443_track_files
                );

            if ( playlistExpandable ) {
                long duration = 86400000L; // one day in millisecs

                // Force a fresh load while track info is involved
                if (( showingTrackInfo ) || ( trackInfoPending ))
                {
                    duration = 0L;
                }

                // Keeps the refresh item in the options menu while a load is in progress.
                refreshNeeded = true;

                schedulePlaylistLoad( duration );
            }
            else
            {
                // Build the playlist directly from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.key = "Radio99443/radio_playlist_25";
                Playlist.PlaylistExpander resources = expander.fromResources(
                    this,
                    R.array.Radio99443_track_files, R.array.Radio99443_track_titles, // The files and titles must be parallel
                    R.array.Radio99443_track_descriptions, R.array.Radio99443_track_types
                );
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = this.getClass().getName();

                // Building from resources gives a list right away; refreshList sets up the
                // adapter, and autoplay waits until the service connects.
                playlist = resources.build();
                refreshList();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if ( savedInstanceState == null )
            {
                refreshNeeded = Playlist.isExpandable(
                    this, R.array.Radio99443_track_types, R.array.Radio99443_track_files
                );
                playlistExpandable = refreshNeeded;
            }

            // Shows the refresh progress when the manager is expanding the playlist right now.
            if ( Radio99443_PlaylistManager.isExpanding(this) )
            {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd(
            this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        final Display display =
            ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );

        // The share item is shown as a toolbar icon when enabled and removed from the menu
        // otherwise.
        if ( shareActionEnabled )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item exists only while refreshNeeded is true; a progress request recorded
        // before the menu existed is replayed here.
        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressRunning )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdManager.loadContentAd(
            this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    // MARK: - C:
    // MARK: Activity PlayConnection Class

    /**
     * Manages binding of AudioService. Bound during onStart() and unbound during onStop().
     */
    private ServiceConnection playConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder ) {
                // The service instance is taken from the binder's serviceRef.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // The UI refresh comes first, so buttons and time reflect the service before any
                // playlist handover.
                updateNowPlaying();

                if (
                        ( audioService != null ) &&
                        ( isPlayingThisPlaylist() ) &&
                        ( audioService.getState() == AudioService.PlaybackState.Paused )
                    )
                {
                    startBlinking();
                }

                // If the service holds a non-empty list that is the same as this one, the activity
                // adopts the service's object; if it holds nothing, it gets the activity's list; a
                // different non-empty list is left alone.
                if (( playlist != null ) && ( audioService != null ))
                {
                    Playlist playlistInService = audioService.getPlaylist();

                    if (( playlistInService != null ) && ( playlistInService.size() != 0 ))
                    {
                        if ( playlist.isSameAs( playlistInService ) )
                        {
                            playlist = playlistInService;

                            audioService.playerType = 3;
                            audioService.setAutoStart( false );

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(adapter!=null){
                                adapter.setPlaylist( playlistInService );
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                    }

                    // As in refreshList, autoplay starts only when the service is stopped, or paused
                    // on another playlist.
                    boolean autoPlayAllowed = audioService.isStopped() ||
                        ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );

                    // An explicit autoplay index wins over autoPlayOnStart; both are cleared even
                    // when playback was not allowed, so they never fire later.
                    if ( autoPlayTrack >= 0 )
                    {
                        if ( autoPlayAllowed )
                        {
                            playTrack( autoPlayTrack );
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        // Returning here skips the autoPlayOnStart block below, which was already
                        // cleared.
                        return;
                    }

                    if ( autoPlayOnStart )
                    {
                        if ( autoPlayAllowed )
                        {
                            playTrack( 0 );
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected( ComponentName name ) {

                // serviceBindRequested stays true, so onStart does not bind again; the framework
                // reconnects the existing binding.
                serviceBound = false;
            }
        };

    // MARK: - C:
    // MARK: Activity CacheConnection Class

    /**
     * Connection to AudioCacheService.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder ) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;

                // The service switches to the shared cache file before this activity's own cache
                // file is merged into it.
                audioCacheService.switchToFile( "audio_cache.dat" );

                audioCacheService.loadAndMerge( CACHE_FILENAME );
                // The first sync runs once the cache data is loaded, so rows show the merged
                // states.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected( ComponentName name ) {

                cacheServiceBound = false;
                pendingCacheCallback = null;
            }
        };

    /* MARK: - C:
     * MARK: Audio Player Helpers
     */

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync()
    {
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
        }
        cacheSyncTask = new PlaylistCacheSyncTask();
        // The owner must be set before execute, because doInBackground reads the playlist and
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private void playTrack( int index )
    {
        // The current index is set even when no service is bound, so the row shows as current.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; with no adapter or no item at that index, nothing is
        // played.
        AudioItem item = ( adapter != null ? (AudioItem) adapter.getItem( index ) : null );

        if (( item != null ) && ( audioService != null ))
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoStart( false );

            // The play request carries the track index, and the service plays from the playlist
            // handed over just above.
            Intent play = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            play.putExtra( "com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index );
            startService( play );

            // Dropping the title view makes updateNowPlaying look it up again and show the new
            // track's text.
            trackTitleView = null;

            // A service reference kept after onStop or a disconnect can still be unbound; binding
            // again with the play intent lets onServiceConnected do the UI refresh, so
            // updateNowPlaying is skipped.
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( play, playConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            updateNowPlaying();
        }
    }

    // MARK: - C:
    // MARK: OnClickListener Implementation
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch ( v.getId() )
            {
                case R.id.play:
                    if ( audioService != null ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;

                        Intent play = new Intent( audioService.getPlayAction(), null,
                                                  this, audioService.getClass() );
                        // Plays the playlist's current index, or index 0 when there is no
                        // playlist.
                        play.putExtra(
                            "com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
                            ( playlist != null ?
                                playlist.getCurrentIndex() :
                                0 )
                        );
                        play.putExtra(
                            "com.ixlevan.usaclassicrock.extra.PLAYER_TYPE",
                            3
                        );
                        startService( play );

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pause = new Intent( audioService.getPauseAction(), null,
                                                   this, audioService.getClass() );
                        startService( pause );
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stop = new Intent( audioService.getStopAction(), null,
                                                  this, audioService.getClass() );
                        startService( stop );
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise they just move the local list's current index and redraw the rows.
                    if (isPlayingThisPlaylist()){
                        Intent playprev = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                        startService( playprev );
                    }else{
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()){
                        Intent next = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                        startService( next );
                    }else{
                        if (playlist != null)
                        {
                            playlist.advance(
                                Playlist.AdvanceReason.MANUAL
                            );

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a saved
                    // preference decides the current mode.
                    if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)
                        );
                    }
                    else
                    {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)
                        );
                    }

                    break;

                case R.id.indicator_repeat:

                    // Toast "Repeat is off|one song|all songs" to save menu navigation
                    switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
                    {
                        // The mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                        // playlist, the current mode counts as OFF and the next is ONE_TRACK.
                        case OFF:

                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)
                            );
                            break;

                        case ONE_TRACK:

                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                            );
                            break;

                        case ALL_TRACKS:

                            setRepeatMode(
                                Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)
                            );
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /* MARK: - C:
     * MARK: Dialog Helpers
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the track info dialog this fills the view from the saved fields, and for the
        // progress dialog it starts the lookup; the dialog ids are the two constants declared
        // above.
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                // Filling is skipped unless the dialog is flagged as showing and its view was
                // inflated by onCreateDialog.
                if ( showingTrackInfo && ( trackInfoView != null ))
                {
                    TextView tv;
                    View vw;

                    // An empty or missing title shows the track_has_no_title text.
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( tv != null )
                    {
                        tv.setText(
                            ( trackInfoTitle != null) && ( trackInfoTitle.length() > 0 )
                            ? trackInfoTitle : getString(R.string.track_has_no_title)
                        );
                    }

                    // Each section has a heading, a divider and a text; all three are shown when
                    // its field is non-empty and hidden otherwise, and the same rule repeats for
                    // album, year, shoutcast and description.
                    vw = trackInfoView.findViewById( R.id.artist_heading );
                    View vwDivider = trackInfoView.findViewById( R.id.artist_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if (( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ))
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.VISIBLE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );

                        }
                    }
                    else
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.GONE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    vw = trackInfoView.findViewById( R.id.album_heading );
                    vwDivider = trackInfoView.findViewById( R.id.album_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if (( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ))
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.VISIBLE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.GONE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    vw = trackInfoView.findViewById( R.id.year_heading );
                    vwDivider = trackInfoView.findViewById( R.id.year_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if (( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ))
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.VISIBLE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.GONE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    vw = trackInfoView.findViewById( R.id.shoutcast_heading );
                    vwDivider = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if (( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ))
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.VISIBLE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.GONE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    vw = trackInfoView.findViewById( R.id.description_heading );
                    vwDivider = trackInfoView.findViewById( R.id.description_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if (( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ))
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.VISIBLE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null )
                        {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );

                            // Restore the saved scroll offset
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // Posting the scroll defers it until after the dialog lays out,
                                // when the scroll view has its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( vw != null )
                        {
                            vw.setVisibility( View.GONE );
                        }
                        if ( vwDivider != null )
                        {
                            vwDivider.setVisibility( View.GONE );
                        }
                        if ( tv != null )
                        {
                            tv.setVisibility( View.GONE );
                        }
                    }

                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Captured as final so the callbacks below refer to this item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;

                if ( item != null )
                {
                    // Streams get live metadata parsed into TrackInfo2; other items get file tags
                    // through an asset or remote task.
                    if ( item.type.isLiveStream() )
                    {
                        // Load stream metadata on a separate thread so it does not block the UI thread

                        if ( hasNewHtml( item.uri ) )
                        {
                            pendingItem = item;

                            TrackInfoTaskCallback callback =
                                new TrackInfoTaskCallback() {
                                    @Override
                                    public void onComplete( String artist, String album, String year, String html ) {
                                        showTrackInfo( item, TrackInfo2.parse( html ) );
                                    }

                                    @Override
                                    public void onError( String html ) {
                                        // A stream that gave no answer (its own uri back) may be
                                        // tried again and shows the item alone; any other failure
                                        // is kept in lastBadHtml, so the next request shows the
                                        // item alone.
                                        if ( item.uri.equals( html ) )
                                        {
                                            lastBadHtml = null;
                                            showTrackInfo( item, TrackInfo2.empty() );
                                        }
                                        else
                                        {
                                            lastBadHtml = item.uri;
                                            showTrackInfoError();
                                        }
                                    }
                                };

                            // The task is kept in currentLoadTask so a cancel of the progress
                            // dialog can stop it.
                            StreamMetadataTask load = new StreamMetadataTask( callback );
                            currentLoadTask = load;

                            load.execute( new String [] { item.uri } );
                        }
                        else
                        {
                            // A stream whose last lookup failed shows its details without fetching
                            // again.
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                        break;
                    }

                    pendingItem = item;

                    TrackInfoTaskCallback callback =
                        new TrackInfoTaskCallback() {
                            @Override
                            public void onComplete( String artist, String album, String year, String html ) {
                                // File tags arrive as artist, album and year, and the stream info
                                // stays empty.
                                showTrackInfo( item, TrackInfo2.empty(), artist, album, year );
                            }

                            @Override
                            public void onError( String html ) {
                                showTrackInfoError();
                            }
                        };

                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask( callback );
                        currentLoadTask = assetInfoTask;

                        try
                        {
                            // Example: folder "audio" and uri "a.mp3" give the asset path
                            // "audio/a.mp3"; an empty or null folder uses the uri alone.
                            String filename =
                                item.uri;
                            String folder = ( playlist != null ? playlist.folder : null );

                            if (( folder != null ) && ( !"".equals( folder )))
                            {
                                filename = folder + "/" + filename;
                            }

                            assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( filename ) } );
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();

                            // When the asset cannot be opened, the state is cleared and the dialog
                            // shows the item's own details instead of an error.
                            currentLoadTask = null;
                            pendingItem = null;

                            if ( uiHandler != null )
                            {
                                uiHandler.post( new Runnable() {
                                    @Override public void run()
                                    {
                                        showTrackInfo( item, TrackInfo2.empty() );
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Items that are neither streams nor assets have their tags read from the uri
                    // by a remote task.
                    RemoteInfoTask remoteInfoTask =
                        new RemoteInfoTask( callback );
                    currentLoadTask = remoteInfoTask;

                    remoteInfoTask.execute( new String[] { item.uri } );
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted instead of being done during the prepare
                    // call.
                    if ( uiHandler != null )
                    {
                        uiHandler.post( new Runnable() {
                            @Override public void run()
                            {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        });
                    }
                }
                break;
            }

            default:

                break;
        }
    }

    private void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        // Blank tags make onPrepareDialog hide the artist, album and year sections.
        showTrackInfo( item, info, "", "", "" );
    }

    // A failed lookup closes the progress dialog and shows the error dialog.
    private void showTrackInfoError()
    {
        // The state is cleared right away, while the dialog swap is posted to the UI handler;
        // dialog id 4 is not handled here and goes to the base class's onCreateDialog.
        currentLoadTask = null;
        pendingItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable() {
                @Override public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                    showDialog( 4 );
                }
            });
        }
    }

    private void showTrackInfo( final AudioItem item, final TrackInfo2 info, final String artist, final String album, final String year )
    {
        // The lookup fields are cleared first, so a later cancel of the progress dialog finds no
        // task to cancel.
        currentLoadTask = null;
        pendingItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable() {
                @Override public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    // Compared by reference with TrackInfo2.empty(); an empty info leaves out the
                    // stream status text.
                    if ( ( info != null ) && ( info != TrackInfo2.empty() ) )
                    {
                        String lineSeparator = System.getProperty( "line.separator" );

                        // Example: item title "Radio X" and song title "Song" give "Radio X", two
                        // line separators, then "Song".
                        if ( info.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle =
                                item.title +
                                    lineSeparator +
                                    lineSeparator +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by a non-zero status, then current and
                        // unique listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast =
                                getString( ( info.status != 0 ?
                                                 R.string.metadata_status_online :
                                                 R.string.metadata_status_offline ) ) + lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners
                                        ) + lineSeparator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners
                                        ) + lineSeparator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners
                                        ) + lineSeparator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate
                                        );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are a file's tags; blank ones make onPrepareDialog
                    // hide those sections.
                    trackInfoArtist = artist;

                    trackInfoAlbum = album;

                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A new dialog always starts at the top of the text.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    hasNewHtml( item.uri );
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // showDialog creates each id once and reuses it; the progress dialog is removed after
        // every lookup, so it is created fresh each time.
        Dialog dialog;

        switch ( id )
        {
            case DIALOG_TRACK_INFO :

                // Pass null as the parent view because its going in the dialog layout
                trackInfoView =
                    LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // The inflated view is stored in trackInfoView first, so onPrepareDialog and
                // onSaveInstanceState can find its fields.
                AlertDialog.Builder builder =
                    new AlertDialog.Builder( this );

                dialog = builder
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                            // Confirming or cancelling clears the showing flag, so a later
                            // recreation does not rebuild the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                dialog = new ProgressDialog( this );
                ( (ProgressDialog) dialog ).setMessage( getString( R.string.getting_track_info ) );
                ( (ProgressDialog) dialog ).setIndeterminate(true);

                ( (ProgressDialog) dialog )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                // Cancelling after the lookup has finished does nothing, since
                                // currentLoadTask was already cleared.
                                if ( currentLoadTask != null )
                                {
                                    currentLoadTask.cancel( true );
                                    currentLoadTask = null;
                                    pendingItem = null;

                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }
                            }
                        }
                    );
                break;

            default:

                // Unknown ids, including the error dialog id 4, go to the base class.
                dialog = super.onCreateDialog( id );
                break;
        }

        return ( dialog );
    }

    private void refreshList()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // The adapter is created once and only has its playlist swapped afterwards, which keeps
        // the RecyclerView's recycled rows.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio99443
                )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // The saved scroll position is applied every time the list is refreshed.
        restoreScrollPosition(); // Restores offset for playlist loaded on start up

        if (( playlist != null ) && ( audioService != null ))
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean same = playlist.isSameAs( audioService.getPlaylist() );

                // Only when stopped, or paused on another playlist
                if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay pending, the method returns here, leaving autoPlayOnStart as it
                // is.
                if ( !autoPlayOnStart )
                {
                    return;
                }

                boolean same = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !same ) )
                {
                    playTrack( 0 );
                }
            }
            // Both autoplay paths clear autoPlayOnStart, so the first track plays at most once per
            // activity.
            autoPlayOnStart = false;
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences savedState =
            getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // Defaults to position 0 when no position was saved.
            int index = savedState.getInt(LIST_INDEX_PARAM, 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    /**
     * Periodically updates the current position while playing.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run()
            {
                // Reposts itself every 1000 ms while the service reports playing; the first
                // non-playing tick ends the chain.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        if ( position != -1 )
                        {
                            seekBar.setProgress( position );
                            setCurrentTime(
                                TimeFormatter.format( position )
                            );
                        }
                        else
                        {
                            seekBar.setProgress( position );
                            // A position of -1 shows "0:00" in the time text.
                            setCurrentTime( "0:00" );
                        }

                        if ( audioService.isPlaying() )
                        {
                            seekBar.postDelayed( this, 1000 );
                        }
                    }
                    else
                    {
                        int position = audioService.getPosition();
                        if ( position != -1 )
                        {
                            setCurrentTime(
                                TimeFormatter.format( position )
                            );
                        }
                        else
                        {
                            setCurrentTime( "0:00" );
                        }

                        // Without a seek bar the chain is carried on by the time view instead.
                        if ( audioService.isPlaying() )
                        {
                            currentTimeView.postDelayed( this, 1000 );
                        }
                    }
                }
            }
        };

    private void applyThemeColor( int themeColor )
    {
        // -1 means derive the color from the toolbar theme; if the theme attribute does not
        // resolve, the previous toolbarThemeColor is kept.
        if ( themeColor == -1 )
        {
            // Derive the color from the toolbar theme
            int themeResId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if ( themeResId != 0 )
            {
                themeColor =
                    ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
                toolbarThemeColor = themeColor;
            }
        }
        else
        {
            toolbarThemeColor = themeColor;
        }

        // The secondary color falls back to the main color when the toolbar theme does not
        // resolve.
        derivedThemeColor = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( themeResId != 0 )
        {
            derivedThemeColor =
                ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeResId ), toolbarThemeColor );
        }

        ImageView imageView = null;

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its color; the title and time text take the same color.
        imageView =
            (ImageView)findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN
            );
        }

        imageView =
            (ImageView)findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN
            );
        }


        TextView tv = null;

        tv =
            (TextView) findViewById( R.id.track_title );
        if ( tv != null )
        {
            tv.setTextColor( toolbarThemeColor );
        }

        tv =
            (TextView) findViewById( R.id.time_current );
        if ( tv != null )
        {
            tv.setTextColor( toolbarThemeColor );
        }

        imageView =
            (ImageView)findViewById( R.id.stop );
        if ( imageView != null )
        {
            imageView.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN
            );
        }
    }

    /* MARK: - C:
     * MARK: Protected Methods
     */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Radio99443_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // audio_main is the layout that contains the recycler, the controls stub and the ad layout
        // that onCreate looks up.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return ( false );
    }
}
