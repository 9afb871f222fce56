/*
 * Listener for a stream metadata lookup about one audio item; a result goes to the activity's
 * track-info display, and some failures record the URL.
 */
package com.ixlevan.usaclassicrock;

final class Radio99420$15 implements StreamMetadataTask.LoadListener {
    final Radio99420 radio;
    final AudioItem item;

    Radio99420$15(Radio99420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 metadata) {
        // The item captured at construction is passed along with the metadata.
        Radio99420.showTrackInfoOf(radio, item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // only error codes -3 and -1 are remembered
        if (errorCode == -3 || errorCode == -1)
            radio.lastFailedUrl = url;
    }
}
