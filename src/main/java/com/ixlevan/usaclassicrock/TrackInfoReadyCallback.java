/*
 * Callback for a track info lookup. On success it removes dialog 3 and calls stopTrackInfoRequest.
 * It then fills the radio's fields with the item's title and description and the found artist,
 * album and year, and refreshes and shows dialog 2. On error it shows the track info error.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio99450 radio;
    final AudioItem item;

    TrackInfoReadyCallback(final Radio99450 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // A null info blanks all three fields, so no earlier track's values remain.
            radio.trackInfoArtist =
                    radio.trackInfoAlbum =
                            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }

    @Override
    public final void onError(final String html) {
        // A failed lookup shows the error dialog.
        radio.showTrackInfoError();
    }
}
