/*
 * Callback that replaces dialog 3 with track dialog 2, taking the title and description from the
 * item and the artist, album and year from the fetched info.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoLoadedListener implements TrackInfoCallback
{
	final Radio99435 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio99435 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
				
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		// A null result still shows the dialog, with those three fields empty.
		if(trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
}
