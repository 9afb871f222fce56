/*
 * Fills the Radio99428 track-info fields for one AudioItem after removing dialog 3, then shows
 * dialog 2. A null TrackInfo leaves artist, album and year empty, while the title and description
 * always come from the item.
 */
package com.ixlevan.usaclassicrock;

final class Radio99428$16 implements TrackInfoCallback {
    final Radio99428 radio;
    final AudioItem item;

    Radio99428$16(final Radio99428 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);

        Radio99428.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The shoutcast text is cleared on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio99428.access$5000(this.radio);

        // Set before access$5400 and showDialog, so both see the flag as true.
        this.radio.showingTrackInfo = true;
        Radio99428.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
