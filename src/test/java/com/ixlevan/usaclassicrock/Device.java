package com.ixlevan.usaclassicrock;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
        // A live stream plays for hours, a file for three minutes.
        for (String url : app.getResources().getStringArray(R.array.Radio99418_track_files)) {
            if (url.endsWith(".pls")) {
                for (String entry : fetch(url).split("\n")) {
                    if (entry.startsWith("File")) {
                        playable(entry.substring(entry.indexOf('=') + 1).trim());
                    }
                }
            } else if (url.startsWith("http")) {
                playable(url);
            }
        }
        bindable(AudioService.class, AudioService.ACTION_START);
        bindable(AudioCacheService.class, null);
    }

    private static void playable(String url) {
        boolean live = url.contains("/live/");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(live ? 3600000 : 180000, 10));
        if (!live) {
            tags(url);
        }
    }

    /** Lets the MediaMetadataRetriever stand-in read the text frames of the file's ID3v2.3 tag. */
    private static void tags(String url) {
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
                ShadowMediaMetadataRetriever.addMetadata(source, keys[key], new String(b, i + 11, length - 1, ISO));
            }
            i += 10 + length;
        }
    }

    static String fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), ISO);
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

    /** The manifest's launcher activity, started. */
    ActivityController<?> launch(android.os.Bundle extras) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        Intent intent = new Intent(main).setClassName(app, found.get(0).activityInfo.name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> cls = (Class<? extends android.app.Activity>) Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup();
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
