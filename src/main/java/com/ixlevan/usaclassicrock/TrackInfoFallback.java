/*
 * Runnable that replaces dialog 3 with track dialog 2, filling it only from the audio item's title
 * and description and blanking the artist, album, year and shoutcast fields.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoFallback implements Runnable
{
	final Radio99435 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio99435 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
				
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
