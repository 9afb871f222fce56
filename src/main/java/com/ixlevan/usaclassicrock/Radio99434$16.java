/*
 * Fills the activity's track fields from the item and from the returned info, then replaces the
 * progress dialog with track info dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99434$16 implements InfoCallback {
	
	Radio99434$16(final Radio99434 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	final Radio99434 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the "progress" dialog
		owner.removeDialog(3);
		// Update the "track info" dialog before re-showing
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackProgress();
		owner.showDialog(2);
	}
}
