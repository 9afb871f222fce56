/*
 * Tests AudioCacheService under Robolectric by sending it action Intents and checking the local
 * broadcasts it sends back. setUp does four things: it resets the process-wide
 * LocalBroadcastManager and the cache maps registered under the test file names, points
 * java.io.tmpdir at the app's cache directory, records every AudioCache broadcast in broadcasts,
 * and starts the service; tearDown restores tmpdir. command delivers an action Intent straight to
 * onStartCommand. await and until drain the main looper and run the FileDownloader,
 * AudioCacheLoader and AudioCacheSaver starts by hand, keeping any other started Intent in
 * otherStarts for assertions.
 */
package com.ixlevan.usaclassicrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The cache service's jobs, started by Intent as the app starts it, against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name below, so
     * "AudioCache.action.DOWNLOAD" becomes the full action string.
     */
    static final String P = "com.ixlevan.usaclassicrock.";
    Application app;
    AudioCacheService service;
    /**
     * The JVM's own temp directory, read when the test object is built so tearDown can restore it
     * after setUp redirects it; otherwise later tests would keep writing into this test's cache
     * directory.
     */
    final String tmpdir = System.getProperty("java.io.tmpdir");
    /**
     * Every matching broadcast, in arrival order; broadcast() returns the first match, so a test
     * that waits for the same name twice must clear this list in between.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started Intents for services until() does not run itself, such as the play action fired by
     * an autoplay PendingIntent.
     */
    final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Stations.start();
        app = RuntimeEnvironment.getApplication();
        // One LocalBroadcastManager per process: drop the one an earlier test's application made.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // As Android does for each app: its cache directory is java.io.tmpdir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // registerCacheMap is static, so null is registered under each cache file name these tests
        // use, and each test starts with no map registered under those names.
        for (String name : new String[] {"audio_cache.dat", "Radio99418_cache.dat", "copy.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Each broadcast name a test waits on; adding the DEFAULT category still lets broadcasts
        // that carry it match, because every category of an Intent must appear in the filter.
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is built, so broadcasts sent while it
        // starts are recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Starts the service with the START action and startId 1, as the app does; later commands
        // use startId 2 and 3.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Builds an explicit Intent with the URI and autoplay extras and hands it to onStartCommand
     * directly; the AUTOPLAY_INTENT extra is only present when a PendingIntent is given.
     */
    Intent command(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay);
        if (autoplayIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        service.onStartCommand(intent, 0, 2);
        return intent;
    }

    /**
     * The first recorded broadcast with that name, or null if none has arrived yet.
     */
    Intent broadcast(String name) {
        for (Intent b : broadcasts) {
            if (b.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Waits through until() for the named broadcast and returns it; fails with "timed out" when it
     * never comes.
     */
    Intent await(String name) throws Exception {
        until(() -> broadcast(name) != null);
        return broadcast(name);
    }

    /** Runs the services started so far, as the system would, until done. */
    void until(BooleanSupplier done) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds in all; each round drains
        // the main looper, tests the condition, then runs at most one started Intent, so a chain
        // of starts moves on one step per round.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Intent started = shadowOf(app).getNextStartedService();
            // getNextStartedService removes the Intent it returns; a null result becomes the name
            // "", which matches none of the branches below.
            String name = started == null ? "" : started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // FileDownloader goes through create and startCommand like an ordinary service,
                // while the loader and saver have onHandleIntent called directly, so their work
                // finishes on this thread before the next round.
                Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started);
            } else if (started != null) {
                otherStarts.add(started);
            }
            // Leaves time for work on other threads, such as a download, between looper passes.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void downloadLandsTheFileAndAutoplays() throws Exception {
        String uri = Stations.url("/audio/highway.mp3");
        // The play Intent names AudioService by class name, so until() does not run it and files
        // it in otherStarts, where its action is checked.
        PendingIntent play = PendingIntent.getService(app, 7, new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        command("DOWNLOAD", uri, true, play);
        Intent downloaded = await("DOWNLOADED");
        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertTrue(new File(path).length() > 0);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        // DOWNLOADING arrived before DOWNLOADED, so this await returns at once from the recorded
        // list.
        Intent downloading = await("DOWNLOADING");
        assertEquals(uri, downloading.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloading.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        until(() -> !otherStarts.isEmpty());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrorAndLeaveNoFile() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves a port with no listener;
        // the second URL is an .mp3 path on the station server that this test expects to fail as
        // well.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String uri : new String[] {"http://localhost:" + closed.getLocalPort() + "/audio/highway.mp3", Stations.url("/html/page.mp3")}) {
            // Cleared for each URI, so the ERROR found below belongs to this download and not to
            // the previous one.
            broadcasts.clear();
            command("DOWNLOAD", uri, false, null);
            assertNotNull(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = Stations.url("/audio/sunrise.mp3");
        command("DOWNLOAD", uri, false, null);
        await("DOWNLOADED");
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());
        command("DELETE", uri, false, null);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackAndStationFileMergesIntoTheSharedOne() throws Exception {
        String early = Stations.url("/audio/thunder.mp3");
        String station = Stations.url("/audio/ballad.mp3");
        service.setItemPersistent(early, true);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "copy.dat"), 0, 2);
        await("SAVED");
        // Unregistering copy.dat means the until below can only pass once LOAD_CACHE has
        // registered the map read back from the file.
        AudioCacheService.registerCacheMap("copy.dat", null);
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "copy.dat"), 0, 3);
        until(() -> AudioCacheService.getCacheMap("copy.dat") != null);
        assertTrue(AudioCacheService.getCacheMap("copy.dat").isDownloaded(early));

        // A map built directly with the default size and no delete listener, saved only so that
        // loadAndMerge has a station file to read.
        AudioCacheMap stationMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        stationMap.setItemPersistent(station, true);
        stationMap.save(app, "Radio99418_cache.dat");
        service.switchToFile("audio_cache.dat");
        service.loadAndMerge("Radio99418_cache.dat");
        await("LOADED");
        assertTrue(service.isDownloaded(station));
        assertTrue(service.isDownloaded(early));
        assertNull(AudioCacheService.getCacheMap("Radio99418_cache.dat"));
        // Polls for the station file to disappear instead of asserting it right after LOADED.
        until(() -> !app.getFileStreamPath("Radio99418_cache.dat").exists());
    }

    @Test
    public void anAlreadyCachedFileIsNotFetchedAgainNorHeldInTheForeground() throws Exception {
        String uri = Stations.url("/audio/highway.mp3");
        service.setItemPersistent(uri, true);
        // createNewFile fails if the cache directory does not exist yet, so it is made first.
        new File(service.getCacheDirectory()).mkdirs();
        new File(service.getFilePath(uri)).createNewFile();
        command("DOWNLOAD", uri, false, null);
        assertEquals(service.getFilePath(uri), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void itemsNeverShareAFileAndTheLeastRecentlyUsedGoesBeyondCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(3, (from, path, success) -> deleted.add(from + " " + path + " " + success));
        AudioCacheMap other = new AudioCacheMap(3, null);
        map.setItemStatus("http://a/x/song.mp3", CacheItem.CacheState.QUEUED);
        map.setItemStatus("http://b/y/song.mp3", CacheItem.CacheState.QUEUED);
        other.setItemStatus("http://c/song.mp3", CacheItem.CacheState.QUEUED);
        other.setItemPersistent("http://c/song.mp3", true);
        map.mergeFrom(other);
        // Its file name was taken, so its file under the new name is yet to be downloaded.
        assertFalse(map.isDownloaded("http://c/song.mp3"));
        List<String> paths = new ArrayList<>();
        for (String uri : new String[] {"http://a/x/song.mp3", "http://b/y/song.mp3", "http://c/song.mp3"}) {
            paths.add(map.getFilePath(uri));
        }
        assertEquals(3, new HashSet<>(paths).size());
        String oldest = paths.get(0);
        new File(map.getCacheDirectory()).mkdirs();
        // Only the oldest item gets a file, so the eviction has something to delete and the
        // listener reports "true".
        new File(oldest).createNewFile();
        map.setItemStatus("http://d/other.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://a/x/song.mp3"));
        assertFalse(new File(oldest).exists());
        assertEquals(List.of("http://a/x/song.mp3 " + oldest + " true"), deleted);
    }
}
