/*
 * Plays the tracks of one Playlist through a single MediaPlayer, moving between Stopped,
 * Preparing, Playing and Paused. Control arrives as start actions in onStartCommand, and every
 * change of state, track, now-playing text or position goes out as a local broadcast that screens
 * listen for. A PLAY naming a playlist the service does not hold is parked in pendingPlayIntent
 * until a station's manager calls the static onPlaylistLoaded, which reaches the running service
 * through the static instance. The foreground notification is started on each move to Playing and
 * dropped on Stopped.
 */
package com.ixlevan.usaclassicrock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one Playlist with a MediaPlayer. Screens bind it (action audio.action.START) and hand it
 * their playlist, then send it the play, pause, stop, next and previous actions with
 * startService. What it does goes out as local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent as name() in EXTRA_STATE and copied into the playlist's playbackState on each change.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, broadcast and extra name below shares this prefix, so senders and receivers
     * must use these exact strings.
     */
    private static final String PREFIX = "com.ixlevan.usaclassicrock.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between position broadcasts while playing.
     */
    private static final long POSITION_INTERVAL = 1000L;

    /** The running service, so the playlist managers' static hooks can reach it. */
    private static AudioService instance;
    /** The last playlist a manager loaded from its file; a cold PLAY takes it when the id matches. */
    private static Playlist loadedPlaylist;

    /**
     * Taken from the bind or PLAY intent when it carries EXTRA_PLAYER_TYPE, otherwise kept, and
     * sent with every state broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoStart = true;
    /**
     * A PLAY waiting for its playlist; cleared when it is played, when the manager reports
     * failure, or when the load intent cannot be sent.
     */
    private Intent pendingPlayIntent;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself only while Playing; setState removes any queued run before each change,
     * so at most one chain runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * A manager loaded a fresh playlist from its file. A PLAY that waits for it is played now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The playlist is stored before posting, so a service that does not exist yet still finds
        // it on a later PLAY; playPending then runs on the main thread, the same thread as
        // onStartCommand.
        loadedPlaylist = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPending();
                }
            }
        });
    }

    /**
     * A manager expanded this playlist; the copy loaded before is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a playlist with the same non-null id clears it; a loaded playlist with a null id is
        // never cleared here.
        if (loaded != null && playlist != null && loaded.id != null && loaded.id.equals(playlist.id)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static hooks can reach this service; onDestroy clears it only if it
        // still points here.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // From Android O a notification must name an existing channel, so the channel is created
        // before any startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY for another playlist, or for one when none is held, waits for the load; one
            // without a playlist id, or for the playlist already held, plays now. Without
            // EXTRA_TRACK_INDEX and with no playlist, -1 is passed, which play rejects.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS do nothing without a playlist; the index they leave is played, and
            // if it is still the loaded item, play just resumes or keeps it going.
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it; a null
        // intent would fall through every branch anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player first stops audio before the receiver and position updates are torn
        // down.
        releasePlayer();
        unregisterManagerReceiver();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist this service does not hold (sent by the cache service after a
     * download): the station's manager loads it back from its file and hands it to
     * onPlaylistLoaded, or broadcasts that it could not.
     */
    private void requestPlaylist(Intent intent, String playlistId) {
        // Stored before anything else so playPending, called now or from onPlaylistLoaded later,
        // can find it.
        pendingPlayIntent = intent;
        Playlist loaded = loadedPlaylist;
        // A matching playlist is already loaded, so no manager round trip is needed.
        if (loaded != null && playlistId.equals(loaded.id)) {
            playPending();
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title is shown only when stopped, so it does not overwrite the text of a track still
        // playing or paused.
        if (title != null && isStopped()) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // Only one manager receiver exists at a time; an earlier request's receiver is
            // replaced.
            unregisterManagerReceiver();
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failure only matters while the PLAY still waits; a late one after playback
                    // began just removes the receiver.
                    if (pendingPlayIntent != null) {
                        pendingPlayIntent = null;
                        if (isStopped()) {
                            setNowPlayingText("");
                        }
                        sendError(getString(R.string.audio_playlist_not_loaded));
                    }
                    unregisterManagerReceiver();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        // Without a load intent nothing is sent, and the PLAY waits until some manager calls
        // onPlaylistLoaded.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The pending intent can no longer be sent, so the PLAY is dropped and the screens
                // hear an error.
                pendingPlayIntent = null;
                sendError(getString(R.string.audio_playlist_not_loaded));
            }
        }
    }

    private void playPending() {
        Intent intent = pendingPlayIntent;
        Playlist loaded = loadedPlaylist;
        // Guards against a stale loadedPlaylist: if station A's playlist is loaded while the PLAY
        // asks for B, the PLAY keeps waiting.
        if (intent != null && loaded != null && loaded.id != null
                && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingPlayIntent = null;
            unregisterManagerReceiver();
            setPlaylist(loaded);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, loaded.getCurrentIndex()));
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the item at index. The item already loaded resumes when paused, and keeps going when
     * playing or preparing.
     */
    private void play(int index) {
        // Rejects -1 and any index outside the playlist, and every call made before a playlist is
        // set.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index moves even when the same item only resumes, so the playlist always points at
        // what is heard.
        playlist.setCurrentIndex(index);
        // Each play undoes a pause made during preparing and a setAutoStart(false) from a screen.
        autoStart = true;
        // Compared by identity, so after a playlist is reloaded its new item objects always
        // restart the track.
        if (item == currentItem && player != null && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // TRACK_CHANGED goes out before the Preparing state, so listeners see the new track first.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset names are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource keeps its own duplicate of the descriptor, so closing it here
                    // does not cut off playback.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation finishes later on this thread through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source goes through onError, which stops playback and
            // broadcasts the message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Pausing while Preparing has no player to pause; clearing autoStart makes onPrepared
            // land in Paused instead.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            autoStart = false;
        }
    }

    /**
     * Stops and releases the player; the current track is forgotten.
     */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        // Only a real change broadcasts, so repeated stops stay quiet.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            setNowPlayingText("");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Whether playback starts is decided when preparation ends, from the latest autoStart.
        if (autoStart) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say; stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // With ONE_TRACK the index stays, and the track starts over.
            currentItem = null;
            // Clearing currentItem makes play build a fresh player; otherwise the same item with
            // state still Playing would return early and nothing would sound.
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stopPlayback clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        sendError(getString(R.string.audio_playback_error, title, what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list rows show the state of the playlist's current item.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Any queued position update is dropped first, so Playing starts exactly one new chain.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            // Called on every move to Playing, which also refreshes the notification with the
            // current text.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.post(positionUpdater);
        } else if (newState != PlaybackState.Preparing) {
            // A paused track keeps its notification, a stopped one removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The notification opens the playing station, whose class name is the playlist's id.
     */
    private android.app.Notification buildNotification() {
        Intent intent = new Intent();
        if (playlist != null && playlist.id != null) {
            intent.setClassName(this, playlist.id);
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 while nothing is loaded.
     */
    public int getPosition() {
        // Only asked of a prepared player; while preparing or stopped the position is -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the current item comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // Also true while preparing or paused, as long as the track is not an asset.
        return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
    }

    /**
     * Playing or paused: a track is loaded.
     */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a track still preparing starts when ready. Screens switch it off when they bind;
     * every play action switches it on again.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
