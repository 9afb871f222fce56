/*
 * Fills the owner's track-info fields for the item, with title and description from the item and
 * artist, album and year from the result, or blank when it is null. It then sets showingTrackInfo
 * and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99424$16 implements TrackInfoCallback {
	final Radio99424 owner;
	final AudioItem item;
	Radio99424$16(Radio99424 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult) {
		owner.removeDialog(3);
		Radio99424.access$5200(owner);
		
		owner.trackInfoTitle = item.title;
		if (trackInfoResult != null) {
			owner.trackInfoArtist = trackInfoResult.artist;
			owner.trackInfoAlbum = trackInfoResult.album;
			owner.trackInfoYear = trackInfoResult.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio99424.access$5000(owner);
		
		owner.showingTrackInfo = true;
		
		Radio99424.access$5400(owner);
		owner.showDialog(2);
	}
}
