package com.ixlevan.usaclassicrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The status-page lookup behind the track info of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    @BeforeClass
    public static void startStations() {
        Stations.start();
    }

    /** Runs the task as the screen does and returns what its callback got: {artist, album, year, html} or {error}. */
    private static String[] lookUp(String streamUrl) throws Exception {
        // A one-element array lets the anonymous callback store its result in a final local; four
        // entries mean onComplete ran, one means onError.
        final String[][] got = new String[1][];
        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTaskCallback() {
            @Override
            public void onComplete(String artist, String album, String year, String html) {
                got[0] = new String[]{artist, album, year, html};
            }

            @Override
            public void onError(String html) {
                got[0] = new String[]{html};
            }
        });
        task.execute(new String[]{streamUrl});
        // Waits for the background work and fails after 20 s; the callback itself comes later on
        // the main looper, which idle() then runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("callback called", got[0]);
        return got[0];
    }

    @Test
    public void readsTheStreamsStatusPageFigures() throws Exception {
        // Holding a stream open and reading one byte ensures the server has already counted this
        // listener, so the status counts below are at least 1.
        URLConnection listener = new URL(Stations.url("/live/classic/stream")).openConnection();
        InputStream audio = listener.getInputStream();
        try {
            assertTrue(audio.read() >= 0);
            String[] got = lookUp(Stations.url("/live/classic/stream"));
            assertEquals(Arrays.asList("", "", ""), Arrays.asList(got[0], got[1], got[2]));
            TrackInfo2 info = TrackInfo2.parse(got[3]);
            assertEquals(1, info.status);
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.uniqueListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertTrue(info.getSongTitle(), Arrays.asList("Copper Canyon - Endless Highway",
                    "The Red Mesa Band - Sunrise Over Mesa", "Iron Prairie - Rolling Thunder Night",
                    "Lone Pine Riders - Slow Down, Sweet Lady")
                    .contains(info.getSongTitle()));
        } finally {
            // Closing ends the stream, so the server's listener count drops again.
            audio.close();
        }
        // The song is all that follows the sixth comma.
        assertEquals("Saltwater Kings - Coastline, 1975", TrackInfo2.parse(
                "<html><body>3,1,7,50,2,128,Saltwater Kings - Coastline, 1975</body></html>").getSongTitle());
    }

    @Test
    public void failuresTellWhetherTheStreamMayBeTriedAgain() throws Exception {
        // A server whose 7.html is no status page: the page comes back, so the uri is remembered as bad.
        String[] got = lookUp(Stations.url("/html/x/stream"));
        assertEquals(1, got.length);
        assertTrue(got[0], got[0].contains("Not audio."));
        assertNull(TrackInfo2.parse(got[0]));
        got = lookUp(Stations.url("/live/nosuchstream/stream"));
        assertEquals(1, got.length);
        assertNotEquals(Stations.url("/live/nosuchstream/stream"), got[0]);
        // No server: the stream's own uri comes back, so it may be tried again.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        String nowhere = "http://localhost:" + port + "/live/classic/stream";
        assertEquals(Arrays.asList(nowhere), Arrays.asList(lookUp(nowhere)));
    }
}
