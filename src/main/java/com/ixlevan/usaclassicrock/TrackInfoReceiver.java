/*
 * Receives looked-up track info for an item and fills the activity's track-info fields from both
 * sources. The title and description come from the item, and the rest from the lookup. It then
 * bookmarks the fields in memory, marks the info as showing and opens dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio99440 outer;

    final AudioItem item;

    TrackInfoReceiver(Radio99440 radio99440, AudioItem audioItem) {
        outer = radio99440;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.removeAudioItemWaitSpinner();
        outer.trackInfoTitle = item.title;
        // A null result is allowed: artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bookmarkTrackItemInfoInMemory();
        outer.showingTrackInfo = true;
        outer.showAudioItemFavoriteIcon();
        outer.showDialog(2);
    }
}
