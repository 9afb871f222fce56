/*
 * Runnable that shows dialog 2 using only the item's own title and description. It first removes
 * dialog 3 and ends the track info request, then blanks artist, album, year and the shoutcast
 * field.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoWithoutMetadata implements Runnable {
    final Radio99450 radio;
    final AudioItem item;

    TrackInfoWithoutMetadata(
            final Radio99450 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoRequest();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
