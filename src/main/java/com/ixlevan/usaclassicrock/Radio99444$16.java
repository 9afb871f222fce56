package com.ixlevan.usaclassicrock;

final class Radio99444$16 implements TrackInfoCallback {

	final Radio99444 this$0;
	final AudioItem val$item;

	 Radio99444$16(Radio99444 radio99444, AudioItem audioitem) {
		this.this$0 = radio99444;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio99444.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// Shoutcast text is always cleared on this path.
		this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio99444.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio99444.access$5400(this$0);
        this$0.showDialog(2);
    }
}
