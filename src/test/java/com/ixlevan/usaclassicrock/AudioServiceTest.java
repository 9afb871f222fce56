/*
 * Tests AudioService under Robolectric. setUp gives ShadowMediaPlayer four URLs: an hour-long
 * stream, two 3 s files, and a 3 s file that errors at 500 ms. It records the service's local
 * broadcasts in received, reaches the instance through its ServiceBinder, and gives it a four-item
 * playlist. send delivers an action Intent through the ServiceController and drains the main
 * looper without moving its clock; runFor advances the clock so the player prepares, plays,
 * reports its position and completes. extras and states read the broadcasts back in order.
 */
package com.ixlevan.usaclassicrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService bound as the screens bind it and driven by their action intents, with the
 * MediaPlayer shadow playing the registered URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BASE = "http://localhost:18418/";
    private static final String[] URLS = {BASE + "stream1", BASE + "one.mp3", BASE + "two.mp3", BASE + "bad.mp3"};
    private static final String[] TITLES = {"Live", "One", "Two", "Bad"};

    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in ms: the stream lasts 3600000 ms
        // and takes 200 ms to prepare, and the files last 3000 ms and take 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), new MediaInfo(3600000, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), new MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[2]), new MediaInfo(3000, 100));
        MediaInfo bad = new MediaInfo(3000, 100);
        // At 500 ms into playback the player raises error what 1 (MEDIA_ERROR_UNKNOWN) with extra
        // -1004 (MEDIA_ERROR_IO).
        bad.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[3]), bad);

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent bind = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, app, AudioService.class);
        bind.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder holds a reference to the service, and get() yields the instance the tests
        // drive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // Built from parallel arrays: URLs, titles, four null entries, and a type per item
        // ("stream" for the first, "file" for the rest).
        playlist = new Playlist.PlaylistExpander("com.ixlevan.usaclassicrock.Radio99418", "Radio")
                .expand(URLS, TITLES, new String[4], new String[]{"stream", "file", "file", "file"})
                .build();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoStart(false);
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra; idle() runs only tasks due now, so a 100
     * or 200 ms preparation is still pending when this returns.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused main looper's clock forward, firing delayed player events: preparation
     * done, position updates, a scheduled error and completion.
     */
    private void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The extras of the given broadcast, in the order received. */
    private List<String> extras(String action, String extra) {
        // String.valueOf turns a missing extra into the string "null" rather than failing.
        List<String> values = new ArrayList<String>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
    }

    @Test
    public void playsPausesAndMovesThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing]", states().toString());
        assertEquals("[Live]", extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT).toString());
        runFor(300);
        assertEquals("[Preparing, Playing]", states().toString());
        assertTrue(service.isPlaying() && service.isActive() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ixlevan.usaclassicrock.Radio99418", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        runFor(2100);
        List<String> positions = extras(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION);
        assertTrue(positions.size() >= 2);
        assertTrue(Integer.parseInt(positions.get(positions.size() - 1)) >= 2000);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused() && service.isActive());
        send(service.getPlayAction(), 0);
        // Resuming from pause goes straight to Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        send(service.getNextAction(), -1);
        runFor(200);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertTrue(service.getCurrentItem() == playlist.getItem(0));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isActive());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service.getPlayAction(), 3);
        // 1000 ms covers the 100 ms preparation plus the error scheduled at 500 ms of playback.
        runFor(1000);
        List<String> errors = extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Bad"));
        assertTrue(service.isStopped());
    }

    /** Plays from index until the service stops or the time is up; the titles played, in order. */
    private List<String> playFrom(int index, long millis) {
        // Cleared first, so the titles returned come only from this run.
        received.clear();
        send(service.getPlayAction(), index);
        runFor(millis);
        List<String> titles = extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT);
        // List.remove(Object) drops only the first empty text, for example one sent when playback
        // stops.
        titles.remove("");
        return titles;
    }

    @Test
    public void completionMovesOnByRepeatAndShuffle() {
        // Files only: the two of the list and one more.
        playlist = new Playlist.PlaylistExpander("com.ixlevan.usaclassicrock.Radio99418", "Radio")
                .expand(new String[]{URLS[1], URLS[2], URLS[1] + "?3"}, new String[]{"One", "Two", "Three"}, new String[3],
                        new String[]{"file", "file", "file"})
                .build();
        // The "?3" suffix makes a separate data source for the third item, so it needs its own
        // MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1] + "?3"), new MediaInfo(3000, 100));
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals("[Two, Three]", playFrom(1, 20000).toString());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals("[Two, Two, Two]", playFrom(1, 7000).toString());

        // Stopped between runs so the next playFrom starts from a stopped player.
        send(service.getStopAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("[Three, One, Two]", playFrom(2, 7000).toString());

        send(service.getStopAction(), -1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<String> shuffled = playFrom(0, 20000);
        assertEquals(3, shuffled.size());
        assertEquals(3, new HashSet<String>(shuffled).size());
        assertFalse(service.isActive());
    }
}
