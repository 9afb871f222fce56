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
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String streamUrl, final int code) {
        // Remember the stream for these error codes
        if (code == -3 || code == -1) {
            // Other error codes are ignored.
            radio.lastFailedUrl = item.uri;
        }
    }

    @Override
    public final void onError(final String html) {
        // No answer (the uri back) shows the item alone and may be tried again; any other
        // failure marks the uri as failed and shows the error dialog.
        if (item.uri.equals(html)) {
            onResult(TrackInfo2.empty());
        } else {
            onError(html, -1);
            radio.showTrackInfoError();
        }
    }
}
