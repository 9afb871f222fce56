/*
 * Shows the track-info dialog for one audio item with no looked-up info: title and description
 * come from the item, every other field is emptied.
 */
package com.ixlevan.usaclassicrock;

final class Radio99420$17 implements Runnable {
    final Radio99420 radio;
    final AudioItem item;

    Radio99420$17(Radio99420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 shows the progress, dialog 2 the track info
        radio.removeDialog(3);
        Radio99420.clearTrackInfoState(radio);
        // The dialog is prepared here before the fields are filled, while the callback path
        // prepares it after.
        Radio99420.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio99420.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
