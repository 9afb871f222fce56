/*
 * Shows the item's own title and description with artist, album, year and Shoutcast blank, marks
 * track info as showing and swaps dialog 3 for dialog 2; access$5400 runs before the fields are
 * filled.
 */
package com.ixlevan.usaclassicrock;

final class Radio99424$17 implements Runnable {
	final Radio99424 owner;
	final AudioItem item;
	Radio99424$17(Radio99424 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio99424.access$5200(owner);
		Radio99424.access$5400(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio99424.access$5000(owner);
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
