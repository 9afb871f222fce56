/*
 * Passes the stream metadata lookup result for one audio item back to its owner. Loaded track info
 * is shown, and for the error codes -3 or -1 the raw stream data is kept in lastBadHtml.
 */
package com.ixlevan.usaclassicrock;

/**
 * Listener for the stream metadata lookup of an audio item.
 */
final class Radio99447$15 implements StreamMetadataTask.LoadListener {
    final Radio99447 owner;
    final AudioItem item;

    Radio99447$15(Radio99447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String streamData, int errorHttpStatus) {
        if (errorHttpStatus == -3 || errorHttpStatus == -1) {
            owner.lastBadHtml = streamData;
        }
    }
}
