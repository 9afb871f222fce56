package com.ixlevan.usaclassicrock;

/**
 * Fallback that shows the item's own title and description with every looked-up field left blank.
 */
final class Radio99426$17 implements Runnable
{
	final /* synthetic */ Radio99426 outer;
	final /* synthetic */ AudioItem item;        

	Radio99426$17 (Radio99426 context, AudioItem paramAudio)
	{
		this.outer = context;
		this.item = paramAudio;
	}
		
	@Override
	public final void run()
	{
		// Dismiss the progress dialog:
		outer.removeDialog(3);

		// The timeout is restarted here, before the fields are filled, unlike the result path.
		outer.cancelListeningTimeout();
		outer.updateListeningTimeout();

		// Show the empty track info onscreen:

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.showDescription();

		// Show the track info dialog:
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
