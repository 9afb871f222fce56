package com.ixlevan.usaclassicrock;

/**
 * Receives a file's tags from an AssetInfoTask or RemoteInfoTask on the main thread, as one
 * TrackInfo. A lookup that fails gives onTrackInfo(null), unless onError is overridden.
 */
public interface TrackInfoCallback extends TrackInfoTaskCallback {

    void onTrackInfo(TrackInfo info);

    @Override
    default void onComplete(String artist, String album, String year, String html) {
        onTrackInfo(new TrackInfo(artist, album, year));
    }

    @Override
    default void onError(String html) {
        onTrackInfo(null);
    }
}
