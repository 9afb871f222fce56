package com.ixlevan.usaclassicrock;

/**
 * Callback for when the TrackInfo finishes loading; shows the track info dialog.
 */
final class Radio99447$16 implements TrackInfoCallback {
    final Radio99447 owner;
    final AudioItem item;

    Radio99447$16(Radio99447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Remove the progress dialog (id 3) before showing the modal dialog.
        owner.removeDialog(3);

        // Reset first so nothing from an earlier track carries over. A null trackInfo shows blank
        // artist, album and year.
        owner.resetTrackInfo();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        // The scroll state is saved before the dialog opens over the list.
        owner.saveScrollState();
        // Track info dialog.
        owner.showDialog(2);
    }
}
