package com.ixlevan.usaclassicrock;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common supertype of the track-info lookups (StreamMetadataTask, AssetInfoTask,
 * RemoteInfoTask). doInBackground returns {artist, album, year, html} on success, or null after
 * setting errorHtml; the result reaches the TrackInfoTaskCallback on the main thread. A cancelled
 * task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {

    private final TrackInfoTaskCallback callback;

    /** What onError is given when doInBackground returns null. */
    protected String errorHtml;

    protected TrackInfoTask(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes the result as a TrackInfo2: a stream's parsed status page, or TrackInfo2.empty() for
     * a file's tags (a TrackInfo2 holds none) and for a failure.
     */
    public interface Listener extends TrackInfoTaskCallback {

        void onTrackInfoReady(TrackInfo2 info);

        @Override
        default void onComplete(String artist, String album, String year, String html) {
            TrackInfo2 info = TrackInfo2.parse(html);
            onTrackInfoReady(info != null ? info : TrackInfo2.empty());
        }

        @Override
        default void onError(String html) {
            onTrackInfoReady(TrackInfo2.empty());
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result != null) {
            callback.onComplete(result[0], result[1], result[2], result[3]);
        } else {
            callback.onError(errorHtml);
        }
    }

    /** Reads the tags from a retriever whose data source is set, then releases it. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    null};
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
