/*
 * Fills the activity's track-info fields for one AudioItem from a lookup result, then dismisses
 * dialog 3 in favour of dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99439$16 implements TrackInfoCallback {

    final Radio99439 radio;
    final AudioItem item;

    Radio99439$16(Radio99439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, while title and description
        // always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views are refreshed from the fields before clearTrackInfoFields runs and before dialog 2
        // is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoFields();
        radio.showDialog(2);
    }

}
