/*
 * Copies a track-info result for one audio item into the outer screen's track-info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99426$16 implements TrackInfoCallback
{
	final /* synthetic */ Radio99426 outer;
	final /* synthetic */ AudioItem item;

	Radio99426$16 (Radio99426 context, AudioItem paramAudio)
	{
		this.outer = context;
		this.item = paramAudio;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dismiss the progress dialog:
		outer.removeDialog(3);

		outer.cancelListeningTimeout();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still shows the dialog, with artist, album and year left blank; title
			// and description always come from the item itself.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.showDescription();


		// Now show the dialog box with the results:
		outer.showingTrackInfo = true;
		outer.updateListeningTimeout();
		outer.showDialog(2);
	}
}
