/*
 * Forwards a track-info result for one track to Radio99431.access$3100, and keeps the error text
 * on the radio only for error codes -3 and -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99431$15 implements TrackInfoLoader.LoadListener {
    final Radio99431 radio;
    final AudioItem track;

    Radio99431$15(Radio99431 radio99431, AudioItem audioitem) {
        radio = radio99431;
        track = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        Radio99431.access$3100(radio, track, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
