/*
 * Runs over the station activities named in the merged manifest. stations() scans the manifest for
 * each activity whose name ends in Radio and digits, and every test runs once per name. setUp
 * clears each station manager's static Playlist fields, then builds the expected rows from the
 * station's four resource arrays. Playlist-type entries are expanded through Device.entries, and
 * the first stream, file and asset positions are noted. start reaches the station and waits until
 * its list shows exactly that many rows; tests then act through views, menus and the service and
 * compare what they see with rows. Each station has its own manager class, so managers are reached
 * by reflection.
 */
package com.ixlevan.usaclassicrock;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station screen's jobs, run over every station activity that the manifest declares: the launcher
 * is started, and any other station is opened from its drawer. Expected rows come from the station's
 * arrays and the station server's playlist files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Station classes are named PACKAGE + station, and their managers PACKAGE + station +
     * "_PlaylistManager".
     */
    private static final String PACKAGE = "com.ixlevan.usaclassicrock.";
    private final String station;
    private Device device;
    private ActivityController<?> controller;
    private Activity activity;
    /** The rows the station's list shows once expanded: title, description, uri. */
    private final List<String[]> rows = new ArrayList<String[]>();
    /** The positions of the first live stream, remote file and bundled file among the rows. */
    private int stream = -1, file = -1, bundled = -1;

    public StationScreenTest(String station) {
        this.station = station;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        Properties config = new Properties();
        // The properties file on the test classpath gives the merged manifest's path under
        // android_merged_manifest.
        InputStream in = StationScreenTest.class.getResourceAsStream("/com/android/tools/test_config.properties");
        config.load(in);
        in.close();
        String manifest = new String(Files.readAllBytes(Paths.get(config.getProperty("android_merged_manifest"))), StandardCharsets.UTF_8);
        List<Object[]> result = new ArrayList<Object[]>();
        // Matches each activity tag whose android:name ends in Radio and digits, and captures that
        // simple name. The reluctant quantifiers keep each match inside one tag and one attribute;
        // activities with other names are not tested.
        Matcher activity = Pattern.compile("<activity\\s[^>]*?android:name=\"[^\"]*?(Radio\\d+)\"").matcher(manifest);
        while (activity.find()) {
            result.add(new Object[] {activity.group(1)});
        }
        return result;
    }

    @Before
    public void setUp() throws Exception {
        // The cache test later reads back the map registered here under audio_cache.dat.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        device = new Device();
        // Static fields outlive a single test while the class stays loaded. Every station's
        // manager has its Playlist statics nulled so a playlist from one run is not seen by the
        // next.
        for (String name : device.stations()) {
            for (Field field : manager(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The four arrays are parallel: element i of each describes one track.
        String[] files = array("files"), titles = array("titles"), descriptions = array("descriptions"), types = array("types");
        for (int i = 0; i < files.length; i++) {
            // A playlist entry is replaced by the entries of its remote file. Each expanded row
            // takes its title from entry[1] and its uri from entry[0], and its description from
            // the array.
            if (types[i].equals("playlist")) {
                for (String[] entry : Device.entries(files[i])) {
                    rows.add(new String[] {entry[1], descriptions[i], entry[0]});
                }
                continue;
            }
            // Only the first stream, file and asset are recorded. Positions count rows after
            // expansion, so a four-entry playlist at index 0 puts a following stream at row 4.
            if (types[i].equals("stream") && stream == -1) {
                stream = rows.size();
            } else if (types[i].equals("file") && file == -1) {
                file = rows.size();
            } else if (types[i].equals("asset") && bundled == -1) {
                bundled = rows.size();
            }
            rows.add(new String[] {titles[i], descriptions[i], files[i]});
        }
    }

    private String[] array(String name) {
        // Resources are looked up by name, such as Radio99418_track_files, because their ids
        // differ per station.
        return device.app.getResources().getStringArray(resource(station + "_track_" + name, "array"));
    }

    private int resource(String name, String type) {
        // getIdentifier returns 0 when no resource has that name.
        return device.app.getResources().getIdentifier(name, type, device.app.getPackageName());
    }

    private static Class<?> manager(String station) throws ClassNotFoundException {
        return Class.forName(PACKAGE + station + "_PlaylistManager");
    }

    /** The station's playlist manager's own static method of that shape, whatever its name. */
    private Object callManager(Class<?> returns, Object... args) throws Exception {
        // Takes the first static method whose return type and parameter count match and whose
        // first parameter accepts the first argument. getDeclaredMethods has no set order, so if
        // two methods fit, which one runs is not fixed.
        for (Method method : manager(station).getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && method.getParameterTypes().length == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0]))) {
                // setAccessible lets a private method be called.
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(station + "_PlaylistManager has no static " + returns.getSimpleName() + " method");
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) callManager(Playlist.class);
    }

    private String title(int row) {
        return rows.get(row)[0];
    }

    private static Bundle extra(String key, Object value) {
        Bundle extras = new Bundle();
        // Only Boolean and Integer values are handled; any other type fails the Integer cast.
        if (value instanceof Boolean) {
            extras.putBoolean(key, (Boolean) value);
        } else {
            extras.putInt(key, (Integer) value);
        }
        return extras;
    }

    /**
     * Starts the app from its launcher and, unless the station is the launcher, opens the station from
     * the drawer (the launcher then stops); waits for the station's list.
     */
    private Activity start(Bundle extras) throws Exception {
        // For a station that is not the launcher, the launcher starts with fromNotification, and
        // the given extras go to the station instead.
        boolean launcher = device.launcher().equals(PACKAGE + station);
        controller = device.launch(launcher ? extras : extra("fromNotification", true));
        activity = (Activity) controller.get();
        if (!launcher) {
            ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
            int position = drawerTitles().indexOf(stationTitle());
            // Under Robolectric the drawer click only records the started intent; the station
            // activity is built from that intent below.
            drawer.performItemClick(null, position, position);
            Intent open = shadowOf(activity).getNextStartedActivity();
            // The launcher is paused and stopped, as it would be when the station covers it.
            controller.pause().stop();
            if (extras != null) {
                // The extras are added to the recorded intent so that the station itself receives
                // them.
                open.putExtras(extras);
            }
            controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
            activity = (Activity) controller.get();
        }
        // The wait ends only when the adapter's count equals rows.size(), that is, once the
        // station shows its expanded or loaded playlist.
        device.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows.size());
        return activity;
    }

    private String stationTitle() {
        return device.app.getString(resource(station + "_activity_title", "string"));
    }

    private List<String> drawerTitles() {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getCount(); i++) {
            titles.add(drawer.getItemAtPosition(i).toString());
        }
        return titles;
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = recycler();
        // The list is measured and laid out at 480 by 2000 pixels so that rows are bound to views.
        // A row beyond that height has no view, and findViewByPosition returns null for it.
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
        // The long-press shows an AlertDialog listing the context menu, and the entry with the
        // given label is clicked by position.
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
        // The track-info dialog is recognised by its title_text view, because a progress dialog is
        // shown first.
        device.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asks for the row's track info and waits for what the station shows when the lookup fails: the
     * failure message (the error dialog or a toast) or, where the station's code does so, the
     * track-info dialog with the item alone.
     */
    private void awaitFailure(int row) throws Exception {
        // Toasts are counted before the request, so a toast shown earlier does not end the wait.
        int toasts = ShadowToast.shownToastCount();
        contextMenu(row, R.string.audio_context_menu_track_info);
        // The wait ends on a new toast or on a support AlertDialog showing; the platform
        // ProgressDialog does not end it.
        device.await(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        // If the dialog shown is the track-info one, it must hold the row's title and no
        // status-page text.
        if (shown.findViewById(R.id.title_text) != null) {
            assertEquals(title(row), text(shown.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void theStationShowsItsRowsAndItsDrawerOpensTheChosenOne() throws Exception {
        // Started with no extras, so a station that is the launcher starts just as the app does.
        start(null);
        assertEquals(stationTitle(), String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(title(i), text(row(i), R.id.row_title));
            assertEquals(rows.get(i)[1], text(row(i), R.id.row_description));
        }
        assertEquals(View.VISIBLE, visibility(R.id.stop));
        assertEquals(View.VISIBLE, visibility(R.id.track_title));

        List<String> declared = new ArrayList<String>();
        // The drawer must list the titles of the declared classes that are stations, in array
        // order, skipping the classes that are not.
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            String simple = name.substring(name.lastIndexOf('.') + 1);
            if (device.stations().contains(simple)) {
                declared.add(activity.getString(resource(simple + "_activity_title", "string")));
            }
        }
        assertEquals(declared, drawerTitles());
        int position = declared.indexOf(stationTitle());
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // Picking the station's own row starts that station's activity again.
        assertEquals(PACKAGE + station, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        // Starting with fromNotification keeps the station from starting playback by itself, so
        // the taps decide what plays.
        start(extra("fromNotification", true));
        row(bundled).performClick();
        device.play(100);
        assertEquals(title(bundled), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        row(file).performClick();
        device.play(100);
        assertEquals(title(file), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // After three more seconds of playback, the elapsed time must have moved off 0:00.
        device.play(3000);
        assertNotEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        // The foreground notification shows the playing track's title as its text.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(title(file), notification.extras.getString(Notification.EXTRA_TEXT));

        activity.findViewById(R.id.pause).performClick();
        device.run();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the elapsed time is expected to blink: across four half-second steps it
        // must be seen both invisible and visible.
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            device.play(500);
            seen.add(visibility(R.id.time_current));
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        activity.findViewById(R.id.play).performClick();
        device.play(100);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        device.play(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        activity.findViewById(R.id.stop).performClick();
        device.run();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stop resets the elapsed time to 0:00 and leaves the service stopped.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertTrue(service().isStopped());
    }

    @Test
    public void optionsMenuSetsModesAndSharesWhatIsPlaying() throws Exception {
        start(extra("fromNotification", true));
        row(stream).performClick();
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
        // The share text must start with listening_to formatted with the playing title; anything
        // after that is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, title(stream))));

        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshExpandsAndSavesTheListWhichTheNextStartLoads() throws Exception {
        start(extra("fromNotification", true));
        // The first start has already saved the list, so the playlist file exists before refresh.
        assertTrue(activity.getFileStreamPath(station + "_playlist.json").exists());
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh action view stays expanded while the manager works; the test waits for it to
        // collapse.
        assertTrue(refresh.isActionViewExpanded());
        device.await(() -> !refresh.isActionViewExpanded());
        // callManager finds the manager's static method that returns PlaylistStatus and takes the
        // activity.
        assertEquals(PlaylistStatus.SAVED, callManager(PlaylistStatus.class, activity));

        // handled is cleared so that only the second start's intents are checked: the saved file
        // must be loaded, not expanded again.
        device.handled.clear();
        start(extra("fromNotification", true));
        assertTrue(device.handled.contains(PACKAGE + station + ".PlaylistManager.action.LOAD"));
        assertFalse(device.handled.contains(PACKAGE + station + ".PlaylistManager.action.EXPAND"));
    }

    @Test
    public void trackInfoShowsTheStatusPageOfAStreamAndTheTagsOfAFile() throws Exception {
        start(extra("fromNotification", true));
        contextMenu(stream, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        // The stream's status page is fetched by swapping /stream for /7.html. After tags are
        // stripped, the sixth comma-separated field is read as the bitrate, which the dialog must
        // show.
        String status = Device.fetch(rows.get(stream)[2].replace("/stream", "/7.html")).replaceAll("<[^>]*>", "");
        int bitrate = Integer.parseInt(status.split(",")[5]);
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, bitrate)));
        info.dismiss();

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        start(extra("fromNotification", true));
        contextMenu(file, R.string.audio_context_menu_track_info);
        info = awaitTrackInfo();
        // Device.tags gives the file's tags keyed by MediaMetadataRetriever constants; the artist
        // and title must match the dialog.
        Map<Integer, String> tags = Device.tags(rows.get(file)[2]);
        assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE), text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWithoutAStatusPageFailsOnceThenShowsTheItemAlone() throws Exception {
        start(extra("fromNotification", true));
        // The uri is changed in place on the manager's current playlist, so the lookup goes to
        // /live/none/stream.
        currentPlaylist().getItem(stream).uri = Stations.url("/live/none/stream");
        awaitFailure(stream);
        ShadowDialog.getLatestDialog().dismiss();

        // Asking again for the same item shows the track-info dialog with the title alone and no
        // status page.
        contextMenu(stream, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertEquals(title(stream), text(info.getWindow().getDecorView(), R.id.title_text));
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
        contextMenu(file, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, title(file))));
    }

    @Test
    public void aFailedLookupShowsTheFailure() throws Exception {
        start(extra("fromNotification", true));
        String missing = Stations.url("/audio/missing.mp3");
        // The shadow retriever is set to throw for this data source, so the file's lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("404"));
        currentPlaylist().getItem(file).uri = missing;
        awaitFailure(file);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        start(extra("fromNotification", true));
        PausedExecutorService lookups = new PausedExecutorService();
        // Lookups queue on a paused executor, so the progress dialog can be cancelled before the
        // background work runs.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        contextMenu(stream, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        progress.cancel();
        device.run();
        // The queued lookup runs only after the cancel. The latest dialog must still be the
        // cancelled progress dialog, so no track-info dialog appeared.
        lookups.runAll();
        device.play(2000);
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsThePlayerAndTheOpenTrackInfo() throws Exception {
        start(extra("fromNotification", true));
        row(file).performClick();
        device.play(100);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        contextMenu(file, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        // recreate stands for a rotation: the activity is torn down and rebuilt on the same
        // controller.
        controller.recreate();
        activity = (Activity) controller.get();
        device.play(100);
        assertEquals("Playing", activity.getPreferences(0).getString("playerState", null));
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // The open track-info dialog is shown again after the rebuild, still holding the file's
        // title.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title(file), text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theNotificationOpensWithoutAutoPlayAndAutoPlayTrackPlaysThatItem() throws Exception {
        // Started without extras, the station plays its first row by itself.
        start(null);
        device.play(100);
        assertEquals(title(0), service().getCurrentItem().title);
        // The notification's content intent is kept so that the next start uses exactly its
        // extras.
        Intent fromNotification = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        activity.findViewById(R.id.stop).performClick();
        device.run();

        // Opening with the notification's extras must not start playback.
        start(fromNotification.getExtras());
        device.play(100);
        assertTrue(service().isStopped());

        // AutoPlayTrack carries a row position, and that row starts playing.
        start(extra("AutoPlayTrack", file));
        device.play(100);
        assertEquals(title(file), service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void stationCacheMergesIntoTheSharedOneAndThePlayingRowShowsItsCacheState() throws Exception {
        // A station-specific cache map that marks the file's uri as persistent is saved as station
        // + "_cache.dat" before the screen starts.
        String ballad = rows.get(file)[2];
        AudioCacheMap stationMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        stationMap.setItemPersistent(ballad, true);
        stationMap.save(device.app, station + "_cache.dat");

        start(extra("fromNotification", true));
        // The start merges that file into the shared map and deletes it; the wait ends when the
        // file is gone.
        device.await(() -> !device.app.getFileStreamPath(station + "_cache.dat").exists());
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").hasItem(ballad));

        row(stream).performClick();
        device.play(100);
        // The playing stream's row shows the status STREAMING.
        device.await(() -> "STREAMING".equals(text(row(stream), R.id.row_status)));

        // Stopping the screen must unbind exactly two more service connections than before.
        int unbound = shadowOf(device.app).getUnboundServiceConnections().size();
        controller.pause().stop();
        assertEquals(unbound + 2, shadowOf(device.app).getUnboundServiceConnections().size());
    }
}
