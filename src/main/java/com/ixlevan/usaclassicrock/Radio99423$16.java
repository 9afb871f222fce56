package com.ixlevan.usaclassicrock;

/**
 * Callback for the details lookup. It fills the track info fields and shows the info dialog.
 */
final class Radio99423$16 implements TrackInfoCallback
{
	Radio99423$16(final Radio99423 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackInfo info)
	{
		radio.removeDialog(3); // dismiss the track info request dialog.
		radio.onTrackChanged();

		// ...fill the track info fields from the info.
		radio.trackInfoTitle = item.title;
		// Null info blanks these fields so values from a previous track are not shown.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.onPlay();
		radio.showDialog(2); // show the track info dialog.
	}
	
	private final Radio99423 radio;
	private final AudioItem item;
}
