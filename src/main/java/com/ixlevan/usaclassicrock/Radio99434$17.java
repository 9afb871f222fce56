/*
 * Shows track info dialog 2 with only the item's title and description; every other track field is
 * set to an empty string after the progress dialog is removed.
 */
package com.ixlevan.usaclassicrock;

final class Radio99434$17 implements Runnable {

	Radio99434$17(final Radio99434 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	final Radio99434 owner;
	final AudioItem item;

	@Override
	public final void run() {
		// Remove the "progress" dialog
		owner.removeDialog(3);
		// Update the "track info" dialog before re-showing
		owner.resetTrackInfo();
		owner.dismissTrackProgress();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
