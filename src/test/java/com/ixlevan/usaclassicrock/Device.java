package com.ixlevan.usaclassicrock;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does under Robolectric what a device does for the app: it starts the station server, lets the
 * MediaPlayer stand-in play the stations' URLs, connects the services the app binds, hands each
 * started intent to its service (an IntentService's work runs at once) and runs the main looper.
 */
class Device {
    private static final Charset ISO = Charset.forName("ISO-8859-1");
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** The actions of the intents handed to services, in order. */
    final List<String> handled = new java.util.ArrayList<String>();
    private final Set<Intent.FilterComparison> binds = new HashSet<Intent.FilterComparison>();
    private int startId;

    Device() {
        // LocalBroadcastManager is a static singleton: drop the earlier tests' receivers with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Stations.start();
        // Each station the manifest declares: a live stream plays for hours, a file for three minutes.
        for (String station : stations()) {
            int files = app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName());
            for (String url : app.getResources().getStringArray(files)) {
                if (url.endsWith(".pls") || url.endsWith(".m3u")) {
                    for (String[] entry : entries(url)) {
                        playable(entry[0]);
                    }
                } else if (url.startsWith("http")) {
                    playable(url);
                }
            }
        }
        // A bundled file is opened with AssetManager.openFd: its descriptor is the package's, and the
        // offset tells where the file lies in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        bundled("");
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, null);
    }

    /** The simple class names of the station activities that the manifest declares, in its order. */
    List<String> stations() {
        List<String> result = new java.util.ArrayList<String>();
        try {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                String name = info.name.substring(info.name.lastIndexOf('.') + 1);
                if (app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()) != 0) {
                    result.add(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /** The entries of a remote .pls or .m3u file: each its URL and its title. */
    static List<String[]> entries(String url) {
        List<String[]> result = new java.util.ArrayList<String[]>();
        String title = null;
        for (String line : fetch(url).split("\n")) {
            line = line.trim();
            if (line.startsWith("File")) {
                result.add(new String[] {line.substring(line.indexOf('=') + 1), null});
            } else if (line.startsWith("Title")) {
                result.get(result.size() - 1)[1] = line.substring(line.indexOf('=') + 1);
            } else if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1);
            } else if (line.startsWith("http")) {
                result.add(new String[] {line, title});
            }
        }
        return result;
    }

    /** Lets the MediaPlayer stand-in play each bundled file under the folder that openFd can open. */
    private void bundled(String folder) {
        try {
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (app.getAssets().list(path).length > 0) {
                    bundled(path);
                    continue;
                }
                AssetFileDescriptor file;
                try {
                    file = app.getAssets().openFd(path);
                } catch (java.io.FileNotFoundException e) {
                    continue;  // a compressed file: openFd can't open it on a device either
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                        new ShadowMediaPlayer.MediaInfo(180000, 10));
                file.close();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void playable(String url) {
        boolean live = url.contains("/live/");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(live ? 3600000 : 180000, 10));
        if (!live) {
            tags(url);
        }
    }

    /** Lets the MediaMetadataRetriever stand-in read the text frames of the file's ID3v2.3 tag, and gives them by key. */
    static Map<Integer, String> tags(String url) {
        Map<Integer, String> tags = new HashMap<Integer, String>();
        byte[] b = fetch(url).getBytes(ISO);
        int end = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        for (int i = 10; i + 10 < end; ) {
            int length = (b[i + 4] & 0xff) << 24 | (b[i + 5] & 0xff) << 16 | (b[i + 6] & 0xff) << 8 | (b[i + 7] & 0xff);
            if (length <= 0) {
                break;
            }
            int key = Arrays.asList("TIT2", "TPE1", "TALB", "TYER").indexOf(new String(b, i, 4, ISO));
            if (key >= 0) {
                int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
                // The frame's first byte names its text encoding.
                tags.put(keys[key], new String(b, i + 11, length - 1, ISO));
                ShadowMediaMetadataRetriever.addMetadata(source, keys[key], tags.get(keys[key]));
            }
            i += 10 + length;
        }
        return tags;
    }

    /** What the server gives for a URL, fetched once: its files and playlists, and a stream's bitrate, don't change while it runs. */
    private static final Map<String, String> FETCHED = new java.util.concurrent.ConcurrentHashMap<String, String>();

    static String fetch(String url) {
        if (FETCHED.containsKey(url)) {
            return FETCHED.get(url);
        }
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            FETCHED.put(url, new String(bytes.toByteArray(), ISO));
            return FETCHED.get(url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Lets the screens bind a service with the intent they use for it. */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent bind = new Intent(action, null, app, cls);
        binds.add(new Intent.FilterComparison(bind));
        Service service = service(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    /** The class name of the manifest's launcher activity. */
    String launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    /** The manifest's launcher activity, started. */
    ActivityController<?> launch(android.os.Bundle extras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, launcher());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(Class.forName(launcher()).asSubclass(android.app.Activity.class), intent).setup();
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs what is due: the main looper, then each started intent in its service. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (binds.contains(new Intent.FilterComparison(started))) {
                continue;  // Robolectric lists a bind with BIND_AUTO_CREATE as a start
            }
            handled.add(started.getAction());
            Service service = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, started);
            } else {
                service.onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the MediaPlayer stand-in play for the given time. */
    void play(int millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }
}
