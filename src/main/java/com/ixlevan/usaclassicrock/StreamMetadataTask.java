package com.ixlevan.usaclassicrock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status page, "7.html" beside the stream's URL (a stream at
 * http://host:port/live/x/stream has it at http://host:port/live/x/7.html). Such servers answer
 * that page only to a browser, so a browser's User-Agent is sent.
 * <p>
 * On success onComplete gets empty tags and the page (TrackInfo2.parse reads it). onError gets
 * the stream's URL when no answer came (it may be tried again), the page when the answer was not
 * a status page, and null when the URL is not one.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private static final int TIMEOUT = 15000;

    public StreamMetadataTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    /**
     * Receives a stream's figures as one TrackInfo2. A failed lookup gives onError with code -1
     * (no track info from this stream), then onResult(TrackInfo2.empty()), so the caller can
     * close its progress dialog.
     */
    public interface LoadListener extends TrackInfoTaskCallback {

        void onResult(TrackInfo2 info);

        void onError(String html, int code);

        @Override
        default void onComplete(String artist, String album, String year, String html) {
            onResult(TrackInfo2.parse(html));
        }

        @Override
        default void onError(String html) {
            onError(html, -1);
            onResult(TrackInfo2.empty());
        }
    }

    @Override
    protected String[] doInBackground(String... urls) {
        URL page;
        try {
            page = new URL(new URL(urls[0]), "7.html");
        } catch (MalformedURLException e) {
            return null;
        }
        errorHtml = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                String html = read(ok ? connection.getInputStream() : connection.getErrorStream());
                errorHtml = html;
                if (ok && TrackInfo2.parse(html) != null) {
                    return new String[]{"", "", "", html};
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // no answer: errorHtml is the stream's URL
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
