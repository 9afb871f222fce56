/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast. It runs onTapToDismissHandler before setting the fields, whereas Radio99430$16 runs
 * it afterwards.
 */
package com.ixlevan.usaclassicrock;

final class Radio99430$17 implements Runnable {
    final Radio99430 outer;
    final AudioItem item;

	  Radio99430$17(Radio99430 obj, AudioItem item) {
	    outer = obj;
      this.item=item;
	  }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onDisplayTrackInfoTapHandler();
        outer.onTapToDismissHandler();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoLabels();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
