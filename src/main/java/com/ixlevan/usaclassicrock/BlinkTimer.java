package com.ixlevan.usaclassicrock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the main thread every half second from start() until stop(). start() while running
 * restarts the timer, so it never runs twice.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
