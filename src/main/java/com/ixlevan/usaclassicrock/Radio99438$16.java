/*
 * Fills and shows the track info dialog for one item. It removes dialog 3 and clears old info,
 * takes the title and description from the item, and takes artist, album and year from the result.
 */
package com.ixlevan.usaclassicrock;

final class Radio99438$16 implements TrackInfoCallback {
	final Radio99438 outer;
	final AudioItem item;
	Radio99438$16(Radio99438 radio99438, AudioItem audioItem) {
		outer = radio99438;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
				outer.removeDialog(3);
				outer.clearTrackInfo();
				outer.trackInfoTitle = item.title;
				// A null result still shows the dialog, with blank artist, album and year.
				if (trackinfo != null) {
					outer.trackInfoArtist = trackinfo.artist;
					outer.trackInfoAlbum = trackinfo.album;
					outer.trackInfoYear = trackinfo.year;
				} else {
					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
				}
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.refreshTrackInfoViews();
				outer.showingTrackInfo = true;
				outer.prepareTrackInfoDialog();
				outer.showDialog(2);
	}
}
