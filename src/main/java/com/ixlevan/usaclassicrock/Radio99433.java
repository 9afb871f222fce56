/*
 * Shows a playlist of audio items, live streams among them, in a RecyclerView, and drives their
 * playback and caching through two bound services. onStart binds AudioService and
 * AudioCacheService and registers local receivers; onStop saves and unbinds them, so the service
 * fields are only usable between the two. onCreate loads, expands or builds the playlist, and
 * PlaylistManagerReceiver swaps in each playlist the manager reports and hands it to AudioService.
 * AudioServiceReceiver and the connections update the controls and start CacheSyncTask, which
 * reconciles cache entries with playback. List context menus and options start downloads, sharing,
 * set-as-ringtone requests behind permission prompts, and a track info dialog filled by background
 * lookups.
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

public class Radio99433 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Overrides the superclass hook with the class names in the activity_000_classes array
     * resource, so the list changes by editing that resource, not the code.
     */
    @Override
    @SuppressWarnings({"DuplicateStringLiteralInspection", "HardCodedStringLiteral"})
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A deviceColor of -1 means no swatch color: the controls bar keeps its background and only
     * the text colors are applied. A textColor of -1 makes applyToolbarColors fall back to the
     * toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int deviceColor, int textColor) {
        if (deviceColor != -1) {
            toolbarColor = deviceColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Carries out the context menu groups that onContextItemSelected does not handle itself; index
     * is the playlist position taken from the menu item id. Returns false only for an unknown
     * group, so the caller can pass the item to the superclass.
     */
    private boolean processMenuItem(int id, int index) {
        boolean result = true;
        switch (id) {
        // Group 11 downloads the item and has playback start when the download ends. The play
        // request is a PendingIntent for AudioService with track index, player type 3, playlist
        // id, the manager action prefix and an optional title. It also carries a second
        // PendingIntent that starts the manager's load of the saved playlist file.
        case 11: {
            if (playlist == null) break;
            final AudioItem item = playlist.getItem(index);
            // Missing, non-downloadable and live stream items are skipped without any message.
            if ((item == null)
                || !item.isDownloadable()
                || item.type.isLiveStream()) break;
            // Each PendingIntent draws its own request code from IdGenerator; PendingIntents with
            // matching intents and equal request codes resolve to the same token.
            final int requestCode = IdGenerator.next();
            // The local copy shadows the field, so the intent carries the playlist present when
            // the menu item was chosen.
            final Playlist playlist = this.playlist;
            final String trackName = item.title;
            final Intent svcIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
            svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
                svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
            }
            svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99433_PlaylistManager.getActionPrefix());
            if ((trackName != null) && !trackName.isEmpty()) {
                svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", trackName);
            }
            final Intent loadIntent = Radio99433_PlaylistManager.buildLoadIntent(this, "Radio99433_playlist.json");
            svcIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // With flags 0, getService returns a PendingIntent; if it is null anyway, a long toast
            // reports that the audio service could not start.
            final PendingIntent playPending = PendingIntent.getService(this, requestCode, svcIntent, 0);
            if (playPending != null) {
                // A bound cache service is called directly; otherwise the same request goes as a
                // DOWNLOAD intent to AudioCacheService with AUTOPLAY true and the play
                // PendingIntent attached. Groups 12 and 19 use the same bound-or-intent pattern.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(item.uri, false, true, playPending);
                }
                else {
                    Intent svc = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", playPending);
                    startService(svc);
                }
                getEventName();
                getActivityTitleForAnalytics();
            }
            else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
        }
        // Group 19 deletes the item's downloaded file; unlike the download groups it does not
        // check whether the item is downloadable or a live stream.
        case 19: {
            if (playlist == null) break;
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteDownloadedFile(item.uri);
                }
                else {
                    Intent svc = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
                    startService(svc);
                }
            }
            break;
        }
        // Group 12 downloads without starting playback, with the same checks as group 11; the
        // intent path sends AUTOPLAY false and no PendingIntent.
        case 12: {
            if (playlist == null) break;
            final AudioItem item = playlist.getItem(index);
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri);
                }
                else {
                    Intent svc = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
                    svc.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
                    startService(svc);
                }
            }
            break;
        }
        // Group 13 cancels a download only through a bound cache service; with no binding nothing
        // is sent.
        case 13: {
            if ((playlist == null) || (audioCacheService == null)) break;
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                audioCacheService.cancelDownload(item.uri);
            }
            break;
        }
        // Group 18: if the chosen row is the current track of the playlist the service holds,
        // playback stops with auto-start off. Either way a bound cache service gets the item size
        // reset to 0, and the list is redrawn when anything changed. Without a bound AudioService
        // nothing happens.
        case 18: {
            boolean refresh = false;
            if ((audioService != null) && (playlist != null)) {
                // isSameAs compares this screen's playlist with the service's, and isCurrentIndex
                // narrows the action to the row the service is on.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    refresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Group 17 sends the service's own stop action to its own class, only for the current row
        // of the playlist it is playing; other rows are ignored.
        case 17: {
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent svc = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(svc);
            }
            break;
        }
        // Group 16 pauses in the same way as group 17, and with the same condition.
        case 16: {
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent svc = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(svc);
            }
            break;
        }
        // Groups 14 and 15 both play the chosen row, as a tap on the row does.
        case 15:
        case 14: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * kept-files setting, the files on disk and the service's playback state. startCacheSync sets
     * activity before execute. The result is a Boolean that tells onPostExecute whether the list
     * must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Read from the background thread; it must be set before execute, as startCacheSync does.
         */
        Radio99433 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean updateNeeded = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per pass, so a change made while the pass runs waits
                // for the next sync.
                boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
                boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
                if (currentService != null) {
                    // When the service plays some other playlist, a placeholder from
                    // AudioItem.empty() is compared instead of the service's current item.
                    boolean isPlaylistMain = currentPlaylist.isSameAs(currentService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistMain ? currentService.getCurrentItem() : AudioItem.empty();
                    // The loop tests isCancelled before each item, so cancel(true) ends the pass
                    // after the current item and before the list is redrawn.
                    int nItems = currentPlaylist.size();
                    for (int index = 0; (index < nItems) && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        // A PLAYING entry whose item is not the service's current one, for example
                        // track 2 while the service plays track 5, fails this test and is set to
                        // STOPPED below.
                        boolean isNowPlaying = item.isSameAs(nowPlaying);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A persistent entry stays persistent only while cached files are kept
                            // and its file still exists; otherwise it is demoted.
                            if (cacheItem.persistent) {
                                if (!keepCached || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPersistent(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPersistent(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                            // The state comes from the CacheItem fetched above, so QUEUED, PLAYING
                            // and STREAMING are checked against the entry as it was at the start
                            // of this item.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries restart only when auto-download is on and the item
                            // is downloadable and not a live stream.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // A restarted download only asks the cache service to
                                    // download; it does not mark the list for redraw.
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                if (!isPlaylistMain || !isNowPlaying) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; any other service state leaves its cache state
                        // untouched.
                        if (isPlaylistMain && isNowPlaying) {
                            CacheItem.CacheState status;
                            if (currentService.isPlaying()) {
                                status = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (currentService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, status);
                            updateNeeded = true;
                        }
                    }
                }
                else {
                    // With no AudioService bound, only persistence and DOWNLOADED entries are
                    // reconciled; queued downloads are not restarted and playing states are not
                    // changed.
                    int nItems = currentPlaylist.size();
                    for (int index = 0; (index < nItems) && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // Persistent entries whose file is gone, or that exist while
                        // cached files are not kept, lose persistence. Entries still valid are
                        // skipped.
                        if (cacheItem.persistent) {
                            if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemPersistent(uri, false);
                            updateNeeded = true;
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                            activity.audioCacheService.setItemPersistent(uri, true);
                        }
                        else {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        updateNeeded = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boolean is boxed here and unboxed by the cast in onPostExecute.
            return updateNeeded;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; isCancelled is checked again because a cancel can arrive after
         * doInBackground has returned.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded = (Boolean)result;
            if (!isCancelled() && updateNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar with the share icon when shareEnabled is set, and
     * removed otherwise. The refresh item is kept only when the playlist can be expanded.
     */
    @Override
    @SuppressWarnings("RefusedBequest")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // refreshMenuItem exists only from here on; an expansion started before the menu was built
        // set progressWhenReady, so the refresh animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // With no refresh item, startRefreshAnimation only sets progressWhenReady and
            // stopRefreshAnimation only clears it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles AudioService's local broadcasts registered in onStart. Each one is ignored unless
     * this screen's playlist is the one the service holds, so another playlist's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("HardCodedStringLiteral")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
                @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"}) final int playerTypeExtra =
                            intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                // Stopped: seek bar and time go back to 0:00, the play button shows, the time
                // stops blinking and stays visible. The title is cleared unless it already shows
                // the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Paused shows the play button and starts the blinker, which makes the time text
                // blink until another state stops it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) blinkTimer.start();
                    break;
                // Preparing shows the service's now-playing text and the pause button and resets
                // the position to 0:00, since a new track is starting.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // updateNowPlaying also schedules progressUpdater, which keeps the seek bar and
                // time moving while the service plays.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if ((blinkTimer != null) && (timeCurrentView != null)) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
                }
                // recyclerView is used without a check, so it must be set, as onCreate does. Every
                // state change redraws the rows so their state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                // The cache states follow the new playback state.
                startCacheSync();
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the seek bar's units and is formatted by TimeFormatter;
                    // without a seek bar only the time text changes.
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. When the service is stopped and
                // the title shows anything else, the title is cleared rather than set to stale
                // track text.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
     * current one, a missing saved playlist triggers an expansion, and expansion errors end the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings({"RefusedBequest", "HardCodedStringLiteral"})
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist: true when the service holds none or holds the same playlist.
                boolean restartPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists take the saved REPEAT_MODE setting and the shuffle mode from
                // getPlaylistMode, whatever the file held.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
                // The manager hands the result over through a static holder; when it is null the
                // broadcast changes nothing.
                Playlist loadedPlaylist = Radio99433_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // The service gets the new playlist before refreshPlaylistView, so the
                    // auto-play check there compares against the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the playlist back to the file so the repeat and shuffle modes just
                    // applied are stored with it.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service keeps blinking the time after a reload, as
                    // onServiceConnected does after a bind.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, but without a save, since expandPlaylist
                // asked the manager to save after expanding, and without updateNowPlaying.
                boolean restartPlayback = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio99433_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when no playlist was handed over.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes
                    // anything, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
        @SuppressWarnings("RefusedBequest")
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        @SuppressWarnings("HardCodedStringLiteral")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Uri of the last live stream whose metadata lookup failed, stored under "LastBad7Html" across
     * recreation; isNewHtml uses it to skip a second lookup of that uri. Declared volatile so
     * writes are seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * Sets textColor from the given color or, for -1, from the toolbar_theme attribute; tintColor
     * is the theme's secondary color when that attribute resolves. The text color is then applied
     * to the play, pause and stop icons and to the title and time views.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            textColor = color;
        }
        else {
            // A themeId of 0 means the attribute did not resolve, and textColor keeps its previous
            // value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        tintColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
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
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds share text. Title "Song", artist "A", no album and year "1977" gives "Song (A,
     * 1977)". Shareable items also get " " plus the URI, and an item without a title uses its URI
     * alone. A non-empty result is then placed into the listening_to format; an empty one is
     * returned as it is, so callers fall back to the accent color's name.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private String buildListeningText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Present parts join with ", " in the order artist, album, year, so album "B" and
                // year "1977" with no artist give "Song (B, 1977)" and year alone gives "Song
                // (1977)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", ";
                                nowPlaying += year;
                            }
                        }
                        else if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    // A title without artist, album or year is used alone, before any uri is
                    // added.
                    nowPlaying = title;
                }
                if (track.isShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else {
                // With no title the uri stands alone, whether or not the item is shareable; a null
                // or empty uri leaves the text empty.
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = track.uri;
                }
            }
        }
        if (nowPlaying.length() > 0) {
            // listening_to is a format string that takes the built text as its argument.
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * type is a RingtoneManager type constant. Each failed check shows its own toast: no external
     * storage, no playlist, invalid index, a live stream, or a ringtone on a device without phone
     * service. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private void setAsMedia(int index, int type) {
        boolean mounted = Radio99433.isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an index that is stale after a playlist swap
                // gives the could-not-get-item message.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if ((!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svc);
                        }
                    }
                    else {
                        // getSetAsLabel throws for any type other than ringtone, notification or
                        // alarm, so this message is only reached with those three.
                        String message = getString(R.string.unable_to_set_live_stream, getSetAsLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Content view of dialog 2, created in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose track info lookup is running, saved as "GettingTrackInfo" so a recreated screen
     * knows a lookup was under way. Set before showDialog(3), cleared when a result or error is
     * posted or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings hold dialog 2's contents and survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved while the dialog shows and applied when it
     * is prepared again.
     */
    int trackInfoScrollY;
    /**
     * True from showDialog(2) until the dialog's OK button or cancel clears it; saved so a
     * restored screen knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Clears the task and pending item at once, then through handler removes progress dialog 3,
     * fills the fields from the result, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // handler was created with the activity, so the dialog calls run on that thread's
            // looper whatever thread delivers the result.
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        applyTrackInfo(item, result);
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * A file's tags: the item's title and description with the file's artist, album and year,
     * shown like showTrackInfo shows a stream's figures.
     */
    private void showTrackTags(final AudioItem item, final String artist, final String album, final String year) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        applyTrackInfo(item, null);
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            );
        }
    }

    // A lookup that failed: progress dialog 3 gives way to the error dialog 4 of AndromoActivity.
    private void showTrackInfoError() {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showDialog(4);
                    }
                }
            );
        }
    }

    /**
     * A result other than the object from TrackInfo2.empty() adds the song title to the item
     * title, so "Rock" and "Tune" give "Rock", a blank line, then "Tune". It also builds the
     * stream block: online or offline, listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always reset to empty, so showTrackTags sets them after this call.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastText;
        // The comparison is by reference with the object returned by TrackInfo2.empty().
        if ((result != null) && (result != TrackInfo2.empty())) {
            String eol = System.getProperty("line.separator");
            String title = result.getSongTitle();

            trackInfoTitle = (title.length() > 0) ? (item.title + eol + eol + title) : item.title;
            // A status of 0 counts as offline; any other value as online.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
            shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
            shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
            shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores it under "PLAYLIST_MODE". getPlaylistMode reads it from there first. commit
     * writes synchronously before the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
        if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Persisted under "REPEAT_MODE". Loaded and expanded playlists take it from there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, while this playlist's field is set directly;
        // both can be null and are then skipped.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
        if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Records the request first, so a permission answer that arrives later can finish it. Without
     * WRITE_EXTERNAL_STORAGE the user is asked, with a confirm dialog first when Android asks for
     * a rationale; with it the item is set at once and the pending fields are cleared.
     */
    private void startSetAs(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean shouldPrompt = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldPrompt) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the set-as type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio99433.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button clears the pending request, so a
                                // later permission result cannot act on it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm; any other value sets
            // nothing but still clears the pending request.
            switch (type) {
            case 1:
                setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsMedia(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that grants this package permission to write system settings, with
     * request code 50; onActivityResult resumes startSetAs when the permission was granted.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * True for any non-null string other than lastBadHtml; null gives false. After a failed lookup
     * of uri X, isNewHtml(X) is false, and dialog 3 shows the stream without a second lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // A new sync replaces one still running, which is cancelled between items.
    private void startCacheSync() {
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread, and a cancelled task skips
            // onPostExecute, so only the newest pass redraws the list.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // activity must be set before execute, because doInBackground reads it on the background
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // true when the file the cache entry points to is present on disk
    private boolean cachedFileExists(String fileName) {
        // A null or empty file name counts as missing, as does any name while no cache service is
        // bound.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the service, keeping the service's current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service's playlist
        // fails matches() against the field and isSameAs() against the new one, the service keeps
        // its own playlist. A service with no playlist gets the new one directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the item the service is
                    // playing; otherwise the playing item is looked up in the new playlist by item
                    // and then by uri, giving -1 when nothing is playing or nothing matches.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so its rows show the right
                // state once the service holds it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99433_activity_title);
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

    private static boolean activityOnline = true;

    /**
     * Joins the lower-cased prefix with "_event": "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected reads both back. Invalid rows get no menu entries. Track info needs an
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * maxAgeMillis goes to the manager with the playlist file name; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts for it.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.LOAD", null, this, Radio99433_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99433_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99433_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio99433/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here, but the receiver replaces it with the saved REPEAT_MODE when
        // PLAYLIST_EXPANDED arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio99433_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99433_track_files);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99433_track_titles);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99433_track_descriptions);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99433_track_types);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99433_playlist.json");
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99433_activity_title);

        // The music controls stub is inflated with radio_controls; setInflatedId(View.NO_ID)
        // leaves the inflated root with its own layout id. A stub that inflates nothing is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // recyclerView is used without null checks in playTrack, onClick and the receivers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color names the fallback share text, and -1 means not yet chosen.
        if (listeningColor == -1) {
            listeningColor = AccentColors.getDefault(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // The saved dialog flag and a saved pending item both count as track info in progress,
            // which sets the load's max age below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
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
                // The restored title is written back to the view, because the view's own text is
                // not saved under this key.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack asks for a given row to start once the service is bound; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Row 0 auto-plays only on a fresh launch that did not come from the notification;
        // refreshPlaylistView and onServiceConnected consume the flag.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        if (!Radio99433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99433_track_types, R.array.Radio99433_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to 86400000 ms old, 24 × 60 × 60 × 1000, one day;
                // while track info is shown or being fetched the max age is 0.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built at once from the resource arrays,
                // with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio99433/radio_playlist_15";
                Playlist.PlaylistExpander resourceExpander = builder.fromResources(this,
                        R.array.Radio99433_track_files,
                        R.array.Radio99433_track_titles,
                        R.array.Radio99433_track_descriptions,
                        R.array.Radio99433_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy its broadcast will deliver the playlist; a fresh start
            // still works out whether the refresh action is needed, and an expansion shows the
            // refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99433_track_types, R.array.Radio99433_track_files);
            }
            if (Radio99433_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes the text color come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * The menu item id is the row index; -1 goes to the superclass. Groups 1 to 3 set a sound,
     * asking for write-settings permission first when it is missing; group 4 shares, group 6 opens
     * track info, and other groups go to processMenuItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;
            switch (groupId) {

            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        startSetAs(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        startSetAs(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        startSetAs(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlaying = buildListeningText(track);
                            if (nowPlaying.length() == 0) {
                                // A track without usable text is shared with the listening_to
                                // format filled with the accent color's label.
                                nowPlaying = getString(R.string.listening_to, AccentColors.getLabel(this, listeningColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;

            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog for dialog 3 takes its item from there to start the
                        // lookup.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            default:
                if (!processMenuItem(groupId, index)) {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Repeat items act only when a playlist exists. The shuffle items leave handled false, so the
     * superclass also receives them. Stop, share, refresh and go-to-current-track always count as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                startService(svc);
            }
            handled = true;
            break;
        case R.id.share: {
            String nowPlaying = "";
            // An active service supplies the text: its now-playing text unless empty or the
            // no-track string, then the uri of a shareable current item. Otherwise the playlist's
            // current item goes through buildListeningText.
            if ((audioService != null) && audioService.isActive()) {
                String trackText = audioService.getNowPlayingText();
                if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackText);
                }
                AudioItem track = audioService.getCurrentItem();
                if ((track != null) && track.isShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem track = playlist.getCurrentItem();
                nowPlaying = buildListeningText(track);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AccentColors.getLabel(this, listeningColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.refresh:
            // The scroll position is stored first, so the refreshed list returns to the same row
            // through restoreScrollPosition.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen from requestWriteSettingsPermission. With
        // the permission granted, a pending request resumes through startSetAs, which may still
        // ask for storage permission; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    startSetAs(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the set-as types from startSetAs; the pending index is used
        // only when the first result is a grant. The pending request is cleared afterwards for
        // every code, including ones passed to the superclass.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate treats its presence as a lookup in
        // progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it shows; otherwise trackInfoScrollY is
        // not written to the bundle and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist travels through the manager's static holder, not through the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.action.SAVE", null, this, Radio99433_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99433_playlist.json");

        Radio99433_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @SuppressWarnings({"FeatureEnvy", "MagicNumber"})
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even without a menu item, so a stop that arrives before the
     * menu exists cancels the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Set when an expansion starts before the refresh menu item exists; onCreateOptionsMenu starts
     * the animation once it does.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager expands; onStop saves and
     * onRestart reloads only such playlists.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * Playlist shown in the list. After a bind it may be the very object AudioService holds, so
     * index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null before the first bind completes.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The set-as entries appear only when these are true; all three start false, while sharing is
     * on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareEnabled = true;

    /**
     * Row to play once both playlist and service are ready; reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Installs or updates the adapter, scrolls to the saved row, then handles pending auto-play.
     * With no playlist or service it returns early and leaves the auto-play state for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99433);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter aAdapter = (PlaylistAdapter)adapter;
            if (aAdapter != null) {
                aAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play runs only when the service is stopped, or paused on another playlist: with
            // autoPlayTrack 2 and a stopped service, row 2 plays and autoPlayTrack goes back to
            // -1.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(0);
            }
        }
        else {
            // Reached only when no auto-play is pending, so the flag below is not touched.
            return;
        }

        autoPlayPending = false;
    }

    private boolean autoPlayPending;

    private void restoreScrollPosition() {
        // listIndex lives in the activity's own preferences, not in the shared file from getPrefs;
        // it defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which is stored as 0. The player state and
            // current track are saved alongside, with a synchronous commit.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (visibleIndex != RecyclerView.NO_POSITION) ? visibleIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = (prefs != null) ? prefs.edit() : null;
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends its play action with the
     * index. Nothing is sent when the adapter has no item at that row or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
            svc.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
            startService(svc);
            // Clearing the cached title view lets updateNowPlaying rewrite the title, since it
            // only does so when the view is not cached.
            trackTitleView = null;
            if (!serviceBound) {
                // An unbound service is bound with the same intent; onServiceConnected then calls
                // updateNowPlaying.
                serviceBindRequested = true;
                bindService(svc,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelListener handles back or an outside tap.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Acts only when the service plays this playlist. An active service gives the title, when the
     * view is not cached, and the position, or 0:00 for -1. Playing schedules progressUpdater
     * after 1000 ms; an inactive service shows 0:00. The buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if ((audioService == null) || !isPlaylistPlaying()) {
            return;
        }
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True only with a bound service holding a playlist isSameAs this screen's; receivers and
     * controls use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shared preferences file for the repeat and shuffle modes, separate from the per-activity
     * preferences that keep the scroll row.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before Android 6.0 the permission is granted at install time, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Takes the saved "PLAYLIST_MODE" first, then this playlist's mode, then the service's, and
     * falls back to SEQUENTIAL. A saved name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @SuppressWarnings({"SpellCheckingInspection", "HardCodedStringLiteral"})
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Label for the set-as messages; any type other than ringtone, alarm or notification throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return label;
    }

    /**
     * Set-as request waiting for a permission answer; -1 in both means none pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Bound cache service, or null; the menu actions fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next act on the
     * service only while it plays this playlist; otherwise they just move this playlist's index
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play action, so a play pressed while
                // another playlist is held switches it to this one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent svc = new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", startIndex);
                svc.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                startService(svc);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                startService(svc);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                startService(svc);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent svc = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(svc
                );
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * -1 until onCreate picks the default accent color; its label is the fallback share text.
     */
    int listeningColor = -1;
    /**
     * Last title text set through setTrackTitle, saved and restored with the instance state; the
     * receivers compare it with the no-track string.
     */
    private String statusText;


    private ImageButton pauseButton;


    private ImageButton stopButton;


    private ImageButton playButton;


    /**
     * Created with the activity, so posted Runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Visibility applied on the next blink; flipped each time the blinker fires.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick toggles the time text between visible and invisible; stop does not restore
     * visibility, so callers set VISIBLE after stopping it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels a running
     * sync, unbinds both services and unregisters the receivers. Cached views are cleared so they
     * are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio99433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService was already called when a bind was only requested, so that connection is
        // unbound as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The blinker is started again from onServiceConnected after the next bind if still
        // paused.
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);

        stopRefreshAnimation();

    }

    /**
     * Returning to an expandable playlist refreshes the ad, then re-expands when the manager's
     * status is EXPANDED, or reloads a playlist up to one day old when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio99433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track info lookup so its callbacks do not show dialogs, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager broadcastManager;

    private int initialRotation = -1;

    private TextView timeCurrentView;

    private SeekBar seekBar;


    private TextView trackTitleView;

    /**
     * Binds AudioService with the START action and player type 3, binds the cache service and
     * registers the three local receivers; onStop undoes each step. updateNowPlaying returns until
     * the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent svc = new Intent("com.ixlevan.usaclassicrock.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            svc.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            bindService(svc,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true once the bind is accepted, before onServiceConnected, so
            // onStop unbinds even if the connection never came up.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaclassicrock.Radio99433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Moves the seek bar and time text from the service position and posts itself again after 1000
     * ms while the service plays; a position of -1 shows 0:00.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily and keeps it; onStop clears seekBar and trackTitleView but not
     * this view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives until the view
     * exists or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private Toast toast = null;

    /**
     * One toast is reused, so a quick second message replaces the text of the first instead of
     * queueing behind it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The binder is a ServiceBinder holding the service in serviceRef. An empty service gets this
     * playlist; the same playlist makes this screen adopt the service's object, so both share
     * index and state. Pending auto-play then runs with the stopped or paused check used in
     * refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // updateNowPlaying runs before the playlist handover below, so it only shows state
            // when the service already holds this playlist.
            updateNowPlaying();

            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service holding no playlist, or an empty one, gets this playlist without
                // auto-start.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(svcPlaylist)) {
                    // Adopting the service's object makes index and state changes on either side
                    // visible to both.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same auto-play condition as in refreshPlaylistView: service stopped, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept; only the bound flag drops, so the next playTrack binds again.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The pause button shows only while playing this screen's playlist; otherwise play is shown.
     * Each button is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    private boolean retainingConfig;

    /**
     * The scroll row, playback state and current index are committed on every pause, so they are
     * stored before the screen can be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retainingConfig = false;
    }


    /**
     * The running lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Dialog 2 fills each section from the saved fields and hides a section's heading, line and
     * text when its value is empty. Dialog 3 starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && (trackInfoView != null)) {
                View view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title;
                    String trackTitle = trackInfoTitle;
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        title = trackInfoTitle;
                    }
                    else {
                        // An empty title shows the track-has-no-title string instead of a blank
                        // heading.
                        title = getString(R.string.track_has_no_title);
                    }
                    ((TextView)view).setText(title);
                }

                View headingText = trackInfoView.findViewById(R.id.artist_heading);
                View bottomLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (bottomLine != null) bottomLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingText = trackInfoView.findViewById(R.id.album_heading);
                bottomLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (bottomLine != null) bottomLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingText = trackInfoView.findViewById(R.id.year_heading);
                bottomLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (bottomLine != null) bottomLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                bottomLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (bottomLine != null) bottomLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingText = trackInfoView.findViewById(R.id.description_heading);
                bottomLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingText != null) headingText.setVisibility(View.VISIBLE);
                    if (bottomLine != null) bottomLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would not reach the saved offset.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (headingText != null) headingText.setVisibility(View.GONE);
                    if (bottomLine != null) bottomLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a stream metadata lookup unless their uri is lastBadHtml, in
                // which case the dialog shows the item alone at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            // The stream's own uri back means no answer came, so it may be tried
                            // again and the item is shown alone. Anything else marks the uri as
                            // bad, so the next lookup is skipped, and the error is shown.
                            @Override
                            public void onError(String html) {
                                if ((html != null) && html.equals(item.uri)) {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                                else {
                                    lastBadHtml = item.uri;
                                    showTrackInfoError();
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Files get a tag lookup: an AssetInfoTask reads packaged assets, a
                    // RemoteInfoTask fetches other uris, and both deliver through the same
                    // callback.
                    pendingTrackItem = item;
                    final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                        @Override
                        public void onComplete(String artist, String album, String year, String html) {
                            showTrackTags(item, artist, album, year);
                        }

                        @Override
                        public void onError(String html) {
                            showTrackInfoError();
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths get the playlist folder prefix: folder
                            // "Radio99433/radio_playlist_15" and URI "a.mp3" give
                            // "Radio99433/radio_playlist_15/a.mp3". A playlist still loading
                            // gives no folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (((folder != null) && !"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws for missing files and for assets stored compressed;
                            // either failure shows the item without tags instead of an error.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else {
                // With no pending item, for example after recreation once the lookup had ended,
                // the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog of a lookup; other ids,
     * such as error dialog 4, come from the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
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
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * On connect the cache service switches to "audio_cache.dat", merges in "Radio99433_cache.dat"
     * and only then runs a sync, so the sync sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio99433_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * True from an accepted bind until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;

    private AudioCacheBinding pendingCallback;

    /**
     * The sync pass in progress, cancelled by startCacheSync and onStop.
     */
    private CacheSyncTask cacheTask;


}
