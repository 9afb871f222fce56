/*
 * Receives a track-info lookup result for one audio item and shows it in the activity. It removes
 * dialog 3, clears the pending request, and fills the activity's track-info fields from the
 * result, blanking them when it is null. It then keeps the item's own title and description and
 * shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99444$16 implements TrackInfoCallback {

	final Radio99444 activity;
	final AudioItem item;

	 Radio99444$16(Radio99444 radio99444, AudioItem audioitem) {
		this.activity = radio99444;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
