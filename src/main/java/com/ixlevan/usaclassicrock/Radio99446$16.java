/*
 * Callback for a track-info lookup. On success it fills the activity's track fields from the
 * result and the item, sets the showing flag, and shows dialog 2. On error it shows the activity's
 * track-info error instead.
 */
package com.ixlevan.usaclassicrock;

final class Radio99446$16 implements TrackInfoCallback {
    final Radio99446 radio;
    final AudioItem item;

    Radio99446$16(Radio99446 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.beforeShowingTrackInfo();
        this.radio.trackTitle = this.item.title;
        // A null result blanks the artist, album and year, so the dialog shows only the item's own
        // title and description.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.onShowingTrackInfoChanged();

        // The dialog is shown only after the fields are updated and the flag change has been
        // reported.
        this.radio.showDialog(2);
    }

    @Override
    public final void onError(String html) {
        // A failed lookup shows the error dialog.
        this.radio.showTrackInfoError();
    }
}
