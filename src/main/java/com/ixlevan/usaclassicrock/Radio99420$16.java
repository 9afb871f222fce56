/*
 * Callback that fills the activity's track-info fields for one audio item, then refreshes the
 * views and shows the track-info dialog; title and description always come from the item, the rest
 * from the looked-up info.
 */
package com.ixlevan.usaclassicrock;

final class Radio99420$16 implements TrackInfoCallback {
    final Radio99420 radio;
    final AudioItem item;

    Radio99420$16(Radio99420 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // dialog 3 shows the progress, dialog 2 the track info
        radio.removeDialog(3);
        Radio99420.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio99420.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio99420.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
