/*
 * Drives the playlist manager service directly under Robolectric. setUp registers a local
 * broadcast receiver for the manager's five broadcast actions and builds the service. Each test
 * then feeds intents through handle, which runs onHandleIntent on the test thread, idles the main
 * looper so queued broadcasts reach received, and reads the manager's status. Broadcasts pile up
 * in received in delivery order across every handle call in a test, so assertions index either
 * from the start or from the end. The expand and load tests go through FILE in the app's files
 * directory, and the cancel test needs the cancel to reach onStartCommand before the expand intent
 * is handled.
 */
package com.ixlevan.usaclassicrock;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager expands, loads and cancels, with the intents Radio99418 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * ACTION, BROADCAST and EXTRA are prefixes that the tests complete with a suffix such as
     * EXPAND, PLAYLIST_LOADED or FILENAME. Intents and the filter match on the exact action text,
     * so these must equal the strings the manager builds.
     */
    private static final String ACTION = "com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.action.";
    private static final String BROADCAST = "com.ixlevan.usaclassicrock.Radio99418.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.ixlevan.usaclassicrock.PlaylistManager.extra.";
    private static final String FILE = "Radio99418_playlist.json";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used as the max age for loads. The stale test
     * backdates the file by DAY plus 3600000, which is one hour past the limit.
     */
    private static final long DAY = 86400000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast delivered during one test, in arrival order. JUnit makes a new
     * instance per test, so tests never see each other's broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Radio99418_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // The filter lists each broadcast name the tests assert on. A broadcast whose name is
        // missing here is never recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if all its categories are in the filter, so this lets through
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // setupService creates the service and runs onCreate, so the manager can take
        // onHandleIntent and onStartCommand calls without its worker thread.
        manager = Robolectric.setupService(Radio99418_PlaylistManager.class);
    }

    /** Runs one intent as the manager's worker thread would, then delivers its broadcasts. */
    private PlaylistStatus handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so without idling, received
        // would still be empty when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The status is read after the broadcasts, so it reflects the state the handled intent
        // left behind.
        return Radio99418_PlaylistManager.readStatus(manager);
    }

    private Intent expandIntent() {
        // As Radio99418.expandPlaylist: an empty target with the screen's id and folder.
        Playlist.PlaylistExpander target = new Playlist.PlaylistExpander(context);
        // The key comes back as the expanded playlist's folder, and the id is echoed in the
        // PLAYLIST_ID extra; both are asserted in the expand test.
        target.key = "Radio99418/radio_playlist_0";
        target.id = "com.ixlevan.usaclassicrock.Radio99418";
        // The empty target is installed as the current playlist before the intent is built. The
        // expanded result is later read back through getCurrentPlaylist.
        Radio99418_PlaylistManager.setCurrentPlaylist(target.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Radio99418_PlaylistManager.class);
        // The four resource ids point at the station's parallel arrays, where element i of each
        // array describes one track.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio99418_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio99418_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio99418_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio99418_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding is what turns the final status into SAVED and adds the
        // PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Radio99418_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // maxAge is in milliseconds, and 0 accepts a file of any age, as the stale test shows.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandFetchesTheRemotePlaylistBroadcastsAndSaves() {
        // The track arrays include remote URLs built with Stations.url, so Stations.start() comes
        // before anything is expanded.
        Stations.start();
        // Checks the premise that the station's arrays hold something to expand, so a change to
        // the arrays fails here first.
        assertTrue(Playlist.isExpandable(context, R.array.Radio99418_track_types, R.array.Radio99418_track_files));

        // SAVED means both steps ran: the remote entries were expanded and FILE was then written.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("com.ixlevan.usaclassicrock.Radio99418", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Radio99418_PlaylistManager.getCurrentPlaylist();
        // stream, the four entries of radio99418.pls, file, asset
        assertEquals(7, expanded.size());
        assertEquals("Radio99418/radio_playlist_0", expanded.folder);
        // Index 1 is the first entry taken from radio99418.pls, because index 0 is the stream row.
        AudioItem live = expanded.getItem(1);
        assertEquals(Stations.url("/live/classic/stream"), live.uri);
        assertEquals("Classic Rock Live", live.title);
        assertTrue(live.type.isLiveStream());
        // Index 3, the third pls entry, is a plain file rather than a live stream.
        assertEquals(Stations.url("/audio/highway.mp3"), expanded.getItem(3).uri);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(3).type);
        // The last row, index 6, is the bundled asset.
        assertTrue(expanded.getItem(6).isAsset());
        // The save wrote FILE under the app's files directory, which is where loads read it.
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadReadsAFreshFile() throws Exception {
        // Builds the playlist straight from the resources without expanding remote entries, so it
        // has one item per array element: four.
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Radio99418_track_files,
                R.array.Radio99418_track_titles, R.array.Radio99418_track_descriptions, R.array.Radio99418_track_types).build();
        playlist.id = "com.ixlevan.usaclassicrock.Radio99418";
        // A non-zero current index checks that the saved position survives the save and load.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, FILE);

        // The file was just written, so its age is far under DAY and the load reports FRESH.
        assertEquals(PlaylistStatus.FRESH, handle(loadIntent(DAY)));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals(playlist.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio99418_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        // Item 3 is compared field by field to show that item contents survive the round trip, not
        // just the count.
        assertTrue(AudioItem.areSame(playlist.getItem(3), loaded.getItem(3)));
    }

    @Test
    public void loadRejectsStaleFutureAndMissingFiles() throws Exception {
        // A one-item playlist with an explicit id and folder; only the file's timestamp matters in
        // this test.
        Playlist playlist = new Playlist.PlaylistExpander("com.ixlevan.usaclassicrock.Radio99418", "Radio99418/radio_playlist_0")
                .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        File file = new File(context.getFilesDir(), FILE);

        // One day and one hour old, which is past the one-day limit, so the status is STALE.
        file.setLastModified(System.currentTimeMillis() - DAY - 3600000);
        assertEquals(PlaylistStatus.STALE, handle(loadIntent(DAY)));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", received.get(0).getAction());
        // The STATUS extra carries the status name as text.
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 accepts any file.
        assertEquals(PlaylistStatus.FRESH, handle(loadIntent(0)));
        // A modification time one hour in the future is also rejected as STALE under the one-day
        // limit.
        file.setLastModified(System.currentTimeMillis() + 3600000);
        assertEquals(PlaylistStatus.STALE, handle(loadIntent(DAY)));

        file.delete();
        // With the file gone the status is NOT_FOUND, yet the broadcast is the same
        // PLAYLIST_NOT_LOADED that a stale file gets.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(loadIntent(DAY)));
        // Reads the last broadcast, because received still holds the broadcasts from the earlier
        // loads in this test.
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", received.get(received.size() - 1).getAction());
    }

    @Test
    public void cancelDuringExpansionLeavesCancelledExpanding() {
        // The expand intent is built first, so the current playlist is already set when the cancel
        // arrives.
        Intent expand = expandIntent();
        // The cancel arrives on the main thread while the expand intent waits on the worker thread.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, context, Radio99418_PlaylistManager.class), 0, 2);

        // Handling the expand after the cancel ends with CANCELLED_EXPANDING instead of SAVED.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expand));
        // The cancellation is reported on the ERROR action, with the status name in STATUS.
        assertEquals(BROADCAST + "ERROR", received.get(received.size() - 1).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }
}
