/*
 * Receives the result of a track-info request for one AudioItem and shows it on the owning
 * Radio99445 screen. It closes dialog 3, clears the pending request, copies the item's title and
 * description plus artist, album and year from the result, then refreshes and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class ShowTrackInfoCallback
        implements TrackInfoCallback {
    final Radio99445 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Radio99445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = this.item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else {
            // A null result blanks all three fields in one chained assignment, so values from an
            // earlier track are not shown.
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
            }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
