/*
 * Shows dialog 2 after removing dialog 3, with track info taken only from the track's title and
 * description and every other field blank.
 */
package com.ixlevan.usaclassicrock;

final class Radio99431$17 implements Runnable {
    final Radio99431 radio;
    final AudioItem track;

    Radio99431$17(Radio99431 radio99431, AudioItem audioitem) {
        radio = radio99431;
        track = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio99431.access$5200(radio);
        // Unlike the details callback, access$5400 runs here before the fields are set.
        Radio99431.access$5400(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio99431.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
