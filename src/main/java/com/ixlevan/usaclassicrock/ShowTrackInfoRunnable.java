/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast. It then bookmarks the fields in memory and opens dialog 2 after removing dialog 3 and
 * the wait spinner.
 */
package com.ixlevan.usaclassicrock;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio99440 outer;

    final AudioItem item;

    ShowTrackInfoRunnable(Radio99440 radio99440, AudioItem audioItem) {
        outer = radio99440;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeAudioItemWaitSpinner();
        outer.showAudioItemFavoriteIcon();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bookmarkTrackItemInfoInMemory();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
