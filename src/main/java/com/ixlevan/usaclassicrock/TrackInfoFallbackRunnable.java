/*
 * Fills the Radio99442 track info fields from the AudioItem alone, refreshes the view, then shows
 * dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio99442 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio99442 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show the track info dialog with the item's own details only
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Fields the item cannot supply are set to empty strings rather than left as they were.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
