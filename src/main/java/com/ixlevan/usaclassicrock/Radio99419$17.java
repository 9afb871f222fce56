/*
 * Shows track-info dialog 2 for one AudioItem using only its title and description. The other
 * fields are cleared to empty strings, following the same steps as the tag listener when no tags
 * are found.
 */
package com.ixlevan.usaclassicrock;

final class Radio99419$17 implements Runnable {

	final Radio99419 outer;
	final AudioItem item;

	Radio99419$17(Radio99419 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.showWaitCursor();
		outer.hideWaitCursor();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoEventStats();

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}

}
