/*
 * Handles a track-info answer for one AudioItem. It removes dialog 3, fills the parent's trackInfo
 * fields from the item and the result, sets trackInfoShowing and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99449$16 implements TrackInfoCallback {

	Radio99449$16(Radio99449 parent, AudioItem audioItem) {
		this.outer = parent;
		this.item = audioItem;
	}

	final Radio99449 outer;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.outer.removeDialog(3);
		Radio99449.access$5200(this.outer);
		this.outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping values from an
		// earlier track.
		if (result != null) {
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		Radio99449.access$5000(this.outer);
		this.outer.trackInfoShowing = true;
		Radio99449.access$5400(this.outer);
		this.outer.showDialog(2);
	}

}
