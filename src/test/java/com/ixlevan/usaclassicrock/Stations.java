package com.ixlevan.usaclassicrock;

import java.io.IOException;
import java.net.BindException;

import stationserver.StationServer;

/** The tests' side of the station server stand-in (stubs/): one server on the stations' port per JVM. */
class Stations {
    static final int PORT = 18418;
    // A system property, not a static field: Robolectric may load this class once per sandbox.
    private static final String STARTED = "stationserver.started";

    static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    /** Starts the server once per JVM; if another process's server holds the port, uses that one; else waits up to 30 s for the port. */
    static synchronized void start() {
        synchronized (System.class) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            for (int attempt = 0; attempt < 60; attempt++) {
                try {
                    new StationServer(PORT).start();
                    break;
                } catch (BindException e) {
                    if (answers()) {
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** Whether a station server already answers on the port. */
    private static boolean answers() {
        try {
            new java.net.URL(url("/html/")).openStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
