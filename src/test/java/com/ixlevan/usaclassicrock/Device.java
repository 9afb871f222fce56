package com.ixlevan.usaclassicrock;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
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
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** The actions of the intents handed to services, in order. */
    final List<String> handled = new java.util.ArrayList<String>();
    private final Set<Intent.FilterComparison> binds = new HashSet<Intent.FilterComparison>();
    private int startId;

    Device() {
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
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    private static void playable(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(url.contains("/live/") ? 3600000 : 180000, 10));
    }

    static String fetch(String url) {
        try {
            StringBuilder text = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            in.close();
            return text.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The running instance of a service, created and made bindable on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            // The screens bind the audio service with its START action, the cache service without one.
            Intent bind = new Intent(app, cls);
            if (cls == AudioService.class) {
                bind.setAction(AudioService.ACTION_START);
            }
            binds.add(new Intent.FilterComparison(bind));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        return (T) service;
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
