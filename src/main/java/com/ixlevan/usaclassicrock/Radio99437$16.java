/*
 * Fills the owner's shared track fields from fetched metadata plus the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99437$16 implements TrackMetadataCallback {
	final Radio99437 radio;
	final AudioItem item;

	Radio99437$16(Radio99437 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata track) {
		radio.removeDialog(3);
		radio.openProgressDialog();
		radio.trackTitle = item.title;
		if (track != null) {
			radio.trackArtist = track.artist;
			radio.trackAlbum = track.album;
			radio.trackYear = track.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.setCoverImage();
		radio.showingTrackInfo = true;
		radio.closeProgressDialog();

		radio.showDialog(2);
	}
}
