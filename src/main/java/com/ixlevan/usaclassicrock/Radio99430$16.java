/*
 * Once track info for an item has loaded, closes dialog 3, fills Radio99430's track-info fields
 * from the item and the result, and shows dialog 2. A null result gives empty artist, album and
 * year, and shoutcast is always cleared.
 */
package com.ixlevan.usaclassicrock;

final class Radio99430$16 implements TrackInfoCallback {
    final Radio99430 outer;
    final AudioItem item;

    Radio99430$16(Radio99430 obj, AudioItem item) {
	    outer = obj;
      this.item=item;
	  }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.onDisplayTrackInfoTapHandler();
        outer.trackInfoTitle = item.title;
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
        // Every field is set before this call, so the labels show the new values.
        outer.setTrackInfoLabels();
        outer.showingTrackInfo = true;
        outer.onTapToDismissHandler();
        outer.showDialog(2);
    }
}
