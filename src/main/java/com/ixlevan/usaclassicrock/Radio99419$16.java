/*
 * Fills the outer Radio99419's track-info fields from the tags found for one AudioItem, then swaps
 * dialog 3 for dialog 2 while the wait cursor is shown.
 */
package com.ixlevan.usaclassicrock;

final class Radio99419$16 implements TrackTagsListener {

	final Radio99419 outer;
	final AudioItem item;

	Radio99419$16(Radio99419 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackTags(TrackTags theTrackInfo) {
		
		outer.removeDialog(3);
		
		outer.showWaitCursor();

		outer.trackInfoTitle = item.title;
		// Null tags leave artist, album and year empty so values from an earlier track do not
		// show. Title and description always come from the item.
		if (theTrackInfo != null) {
			outer.trackInfoArtist = theTrackInfo.artist;
			outer.trackInfoAlbum = theTrackInfo.album;
			outer.trackInfoYear = theTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoEventStats();
		
		outer.showingTrackInfo = true;
		
		outer.hideWaitCursor();
		
		outer.showDialog(2);
	}
	
}
