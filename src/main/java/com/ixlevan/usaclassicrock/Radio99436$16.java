/*
 * Callback for track info. It removes dialog 3, fills the activity's track fields from the item
 * and the info, sets showTrackInfo, and then shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99436$16 implements TrackInfoCallback {
	final Radio99436 outer;
	final AudioItem item;

	Radio99436$16(Radio99436 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Radio99436.access$5200(this.outer);
		this.outer.trackTitle = this.item.title;
		// A null info still shows the dialog, with empty strings for artist, album and genre.
		if(info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackGenre = info.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}

		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		Radio99436.access$5000(this.outer);
		this.outer.showTrackInfo = true;
		Radio99436.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
