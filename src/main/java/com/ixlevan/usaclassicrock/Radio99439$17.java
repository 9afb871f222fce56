/*
 * Shows the track-info dialog for one AudioItem with no lookup data: title and description come
 * from the item and every other field is blank.
 */
package com.ixlevan.usaclassicrock;

final class Radio99439$17 implements Runnable {

    final Radio99439 radio;
    final AudioItem item;

    Radio99439$17(Radio99439 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();
        // Unlike the info callback, clearTrackInfoFields runs before the fields are filled and the
        // views refreshed.
        radio.clearTrackInfoFields();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
