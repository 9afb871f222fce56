/*
 * Receives looked-up TrackInfo for an AudioItem, fills the Radio99442 track info fields from the
 * item and the result, refreshes the view, then prepares and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio99442 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio99442 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// display TrackInfo in dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so the view shows only the item's own title and description.
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
