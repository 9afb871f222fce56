/*
 * Passes a TrackParser result for one AudioItem on to Radio99428 through access$3100, and keeps
 * the error text as lastHtml only for parse types -3 and -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99428$15 implements TrackParser.ResultListener {
    final Radio99428 radio;
    final AudioItem item;

    Radio99428$15(final Radio99428 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Radio99428.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onError(final String error, final int parseType) {
        if (parseType == -3 || parseType == -1) {
            this.radio.lastHtml = error;
        }
    }
}
