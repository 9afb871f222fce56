/*
 * Handles the outcome of a lookup for one AudioItem captured at construction: a result goes to the
 * activity for display, and an error at most records the failed URL.
 */
package com.ixlevan.usaclassicrock;

/** Receives the result of a track lookup. */
final class Radio99439$15 implements HtmlLoader.ResultListener {

    final Radio99439 radio;
    final AudioItem item;

    Radio99439$15(Radio99439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 store the URL in lastFailedUrl; any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastFailedUrl = url;
        }
    }

}
