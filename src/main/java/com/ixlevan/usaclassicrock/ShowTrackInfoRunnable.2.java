/*
 * Shows the track dialog for an AudioItem when no lookup result is available: title and
 * description come from the item, and artist, album and year are blank. Unlike the callback, it
 * prepares the dialog before filling the fields.
 */
package com.ixlevan.usaclassicrock;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio99445 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(
            Radio99445 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist =
                owner.trackInfoAlbum =
                        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
