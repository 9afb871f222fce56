/*
 * Shows track info without any fetched details. It removes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, sets trackInfoShowing and
 * shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99449$17 implements Runnable {

	Radio99449$17(Radio99449 parent, AudioItem audioItem) {
		this.outer = parent;
		this.item = audioItem;
	}

	final Radio99449 outer;

	final AudioItem item;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio99449.access$5200(this.outer);
		Radio99449.access$5400(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio99449.access$5000(this.outer);
		this.outer.trackInfoShowing = true;
		this.outer.showDialog(2);
	}

}
