/*
 * Fills the radio's track-info fields from the track and the fetched details, then removes dialog
 * 3 and shows dialog 2, calling the radio's access methods in between.
 */
package com.ixlevan.usaclassicrock;

final class Radio99431$16 implements TrackInfoCallback {
    final Radio99431 radio;
    final AudioItem track;

    Radio99431$16(Radio99431 radio99431, AudioItem audioitem) {
        radio = radio99431;
        track = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails) {
        radio.removeDialog(3);
        Radio99431.access$5200(radio);
        radio.trackInfoTitle = track.title;
        // Null details leave artist, album and year as empty strings. The SHOUTcast field is
        // always cleared.
        if (trackdetails != null) {
            radio.trackInfoArtist = trackdetails.artist;
            radio.trackInfoAlbum = trackdetails.album;
            radio.trackInfoYear = trackdetails.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio99431.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio99431.access$5400(radio);
        radio.showDialog(2);
    }
}
