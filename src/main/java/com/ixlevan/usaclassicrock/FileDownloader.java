/*
 * Queues each download on one worker thread while onStartCommand and the completion callbacks stay
 * on the main thread. onStartCommand either records a cancel time for a URI or counts a new
 * download and hands it to the executor. After each download, a Runnable posted back to the main
 * thread lowers the count and stops the service once none remain. The worker reads the cancel
 * times recorded on the main thread, so a cancel takes effect between chunks of a running
 * download.
 */
package com.ixlevan.usaclassicrock;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads FROM_URI to TO_PATH, one download at a time, and tells of it by
 * local broadcasts (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that carry the start intent's extras. The file is written beside TO_PATH and moved there when
 * complete, so a failed or cancelled download leaves no file. Action FileDownloader.action.CANCEL
 * cancels the downloads of FROM_URI started at or before its TIMESTAMP.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.ixlevan.usaclassicrock.extra.";
    private static final String BROADCAST = "com.ixlevan.usaclassicrock.FileDownloader.broadcast.";

    /**
     * A single thread runs the downloads strictly in the order they were started. cancelTimes is
     * written on the main thread and read on the worker, hence the concurrent map.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private final Handler handler = new Handler();
    /**
     * Only touched on the main thread: raised in onStartCommand and lowered through handler.post,
     * so it needs no lock.
     */
    private int running;
    /**
     * stopSelf(id) stops the service only if id is the newest start, so a start that arrives after
     * the last download ends keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.ixlevan.usaclassicrock.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel covers every download of that URI started up to now.
            // The entry stays, so later downloads with older timestamps are cancelled too.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // With nothing queued or running, no completion callback will stop the service, so
            // stop it here.
            if (running == 0) {
                stopSelf(startId);
            }
        } else {
            running++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--running == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel recorded at 1000 cancels downloads with TIMESTAMP 900 or 1000 but not
        // 1100. A download without TIMESTAMP reads 0, so any cancel of its URI catches it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void download(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");

        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing file counts as already downloaded unless OVERWRITE is set.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200–299, such as 404 (404 / 100 = 4), becomes an error.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lower-cased media type is compared, so "Audio/MPEG; charset=x" is checked
            // as "audio/mpeg". The list must therefore hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Limits PROGRESS broadcasts to one per 500 ms. lastProgress starts at 0, so
                    // the first chunk always reports.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop only breaks on cancel; this also catches a cancel
            // that arrives after the last chunk.
            if (isCancelled(intent)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Also covers a failed rename, so no partial file is left behind.
            part.delete();
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent intent, String name) {
        Intent broadcast = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
