/*
 * Shows the item with only its title and description, clearing every other track field, then sets
 * showTrackInfo and opens dialog 2. Unlike Radio99436$16, it calls access$5400 before the fields
 * are filled.
 */
package com.ixlevan.usaclassicrock;

final class Radio99436$17 implements Runnable {
	final Radio99436 outer;
	final AudioItem item;

	Radio99436$17(Radio99436 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio99436.access$5200(this.outer);
		Radio99436.access$5400(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		Radio99436.access$5000(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
