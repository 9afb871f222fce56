package com.ixlevan.usaclassicrock;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station screen's jobs, each run from the app's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    private Device device;
    private ActivityController<?> controller;
    private Radio99418 activity;

    @Before
    public void setUp() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Radio99418_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
    }

    private static Bundle extra(String key, Object value) {
        Bundle extras = new Bundle();
        if (value instanceof Boolean) {
            extras.putBoolean(key, (Boolean) value);
        } else {
            extras.putInt(key, (Integer) value);
        }
        return extras;
    }

    /** Launches the app and waits for its playlist. */
    private Radio99418 start(Bundle extras) throws Exception {
        controller = device.launch(extras);
        activity = (Radio99418) controller.get();
        device.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 7);
        return activity;
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = recycler();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(position);
    }

    private String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private AudioService service() {
        return device.service(AudioService.class);
    }

    /** Long-presses a row and picks the context menu item with that label. */
    private void contextMenu(int position, int label) {
        assertTrue(row(position).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(label))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(label));
    }

    private Dialog awaitTrackInfo() throws Exception {
        device.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherShowsTheStationAndItsDrawerOpensTheChosenOne() throws Exception {
        start(null);
        String title = activity.getString(R.string.Radio99418_activity_title);
        assertEquals(title, String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Eighties Rock", text(row(0), R.id.row_title));
        assertEquals("Lone Pine Riders, 1979", text(row(5), R.id.row_description));
        assertEquals(View.VISIBLE, visibility(R.id.stop));
        assertEquals(View.VISIBLE, visibility(R.id.track_title));

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(1, drawer.getCount());
        assertEquals(title, drawer.getItemAtPosition(0).toString());
        drawer.performItemClick(null, 0, 0);
        assertEquals(Radio99418.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        start(extra("fromNotification", true));
        row(5).performClick();
        device.play(100);
        assertEquals("Ballad of the Open Range", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        device.play(3000);
        assertNotEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Ballad of the Open Range", notification.extras.getString(Notification.EXTRA_TEXT));

        activity.findViewById(R.id.pause).performClick();
        device.run();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            device.play(500);
            seen.add(visibility(R.id.time_current));
        }
        assertTrue(seen.contains(View.INVISIBLE));

        activity.findViewById(R.id.play).performClick();
        device.play(100);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        activity.findViewById(R.id.stop).performClick();
        device.run();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertTrue(service().isStopped());
    }

    @Test
    public void optionsMenuSetsModesAndSharesWhatIsPlaying() throws Exception {
        start(extra("fromNotification", true));
        row(0).performClick();
        device.play(100);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "Eighties Rock")));

        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshExpandsAndSavesTheListWhichTheNextStartLoads() throws Exception {
        start(extra("fromNotification", true));
        assertTrue(activity.getFileStreamPath("Radio99418_playlist.json").exists());
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.await(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Radio99418_PlaylistManager.readStatus(activity));

        device.handled.clear();
        start(extra("fromNotification", true));
        assertTrue(device.handled.contains("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.LOAD"));
        assertFalse(device.handled.contains("com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void trackInfoShowsTheStatusPageOfAStreamAndTheTagsOfAFile() throws Exception {
        start(extra("fromNotification", true));
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
        info.dismiss();

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        start(extra("fromNotification", true));
        contextMenu(5, R.string.audio_context_menu_track_info);
        info = awaitTrackInfo();
        assertEquals("Lone Pine Riders", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Ballad of the Open Range", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWithoutAStatusPageFailsOnceThenShowsTheItemAlone() throws Exception {
        start(extra("fromNotification", true));
        Radio99418_PlaylistManager.getCurrentPlaylist().getItem(0).uri = Stations.url("/live/none/stream");
        contextMenu(0, R.string.audio_context_menu_track_info);
        device.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertEquals("Eighties Rock", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareWithNothingPlayingNamesTheApp() throws Exception {
        start(extra("fromNotification", true));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuSharesTheRowsTrack() throws Exception {
        start(extra("fromNotification", true));
        contextMenu(5, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "Ballad of the Open Range")));
    }

    @Test
    public void trackInfoFailureShowsTheErrorDialog() throws Exception {
        start(extra("fromNotification", true));
        String missing = Stations.url("/audio/missing.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("404"));
        Radio99418_PlaylistManager.getCurrentPlaylist().getItem(5).uri = missing;
        contextMenu(5, R.string.audio_context_menu_track_info);
        device.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        start(extra("fromNotification", true));
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        progress.cancel();
        device.run();
        lookups.runAll();
        device.play(2000);
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsThePlayerAndTheOpenTrackInfo() throws Exception {
        start(extra("fromNotification", true));
        row(5).performClick();
        device.play(100);
        contextMenu(5, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        controller.recreate();
        activity = (Radio99418) controller.get();
        device.play(100);
        assertEquals("Playing", activity.getPreferences(0).getString("playerState", null));
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Ballad of the Open Range", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theNotificationOpensWithoutAutoPlayAndAutoPlayTrackPlaysThatItem() throws Exception {
        start(null);
        device.play(100);
        assertEquals("Eighties Rock", service().getCurrentItem().title);
        Intent fromNotification = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        activity.findViewById(R.id.stop).performClick();
        device.run();

        start(fromNotification.getExtras());
        device.play(100);
        assertTrue(service().isStopped());

        start(extra("AutoPlayTrack", 5));
        device.play(100);
        assertEquals("Ballad of the Open Range", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void stationCacheMergesIntoTheSharedOneAndThePlayingRowShowsItsCacheState() throws Exception {
        String ballad = Stations.url("/audio/ballad.mp3");
        AudioCacheMap stationMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        stationMap.setItemPersistent(ballad, true);
        stationMap.save(device.app, "Radio99418_cache.dat");

        start(extra("fromNotification", true));
        device.await(() -> !device.app.getFileStreamPath("Radio99418_cache.dat").exists());
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").hasItem(ballad));

        row(0).performClick();
        device.play(100);
        device.await(() -> "STREAMING".equals(text(row(0), R.id.row_status)));

        controller.pause().stop();
        assertEquals(2, shadowOf(device.app).getUnboundServiceConnections().size());
    }
}
