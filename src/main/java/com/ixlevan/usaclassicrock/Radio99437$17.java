/*
 * Shows dialog 2 for an item without fetched metadata: title and description come from the item,
 * while artist, album, year and the shoutcast field are set to empty strings.
 */
package com.ixlevan.usaclassicrock;

final class Radio99437$17 implements Runnable {
	final Radio99437 radio;
	final AudioItem item;

	Radio99437$17(Radio99437 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.openProgressDialog();
		radio.closeProgressDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.setCoverImage();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
