/*
 * Shows the track info dialog with only the item's title and description, blanking the other
 * fields. Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.ixlevan.usaclassicrock;

final class Radio99438$17 implements Runnable {
	final Radio99438 outer;
	final AudioItem item;
	Radio99438$17(Radio99438 radio99438, AudioItem audioItem) {
		outer = radio99438;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
