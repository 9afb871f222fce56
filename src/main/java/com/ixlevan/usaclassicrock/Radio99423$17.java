/*
 * Shows the track info dialog for one item when no details are available: only its title and
 * description are filled, and the other fields are blanked.
 */
package com.ixlevan.usaclassicrock;

final class Radio99423$17 implements Runnable
{
	Radio99423$17(final Radio99423 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3); // dismiss the track info request dialog.
		radio.onTrackChanged();
		// Playback resumes before the fields are filled, unlike the details-loaded path.
		radio.onPlay();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2); // show the track info dialog.
	}
	
	private final Radio99423 radio;
	private final AudioItem item;
}
