package com.ixlevan.usaclassicrock;

/**
 * Ties a metadata lookup result to the item it was requested for.
 */
final class TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
    final Radio99450 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio99450 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        radio.showTrackInfo2(item, info);
    }

    @Override
    public final void onError(final String streamUrl, final int code) {
        // Remember the stream for these error codes
        if (code == -3 || code == -1) {
            // Other error codes are ignored.
            radio.lastFailedUrl = streamUrl;
        }
    }
}
