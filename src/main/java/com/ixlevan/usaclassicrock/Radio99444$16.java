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
		this$0.clearTrackInfoRequest();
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
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
