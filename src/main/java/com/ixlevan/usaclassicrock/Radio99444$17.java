package com.ixlevan.usaclassicrock;

final class Radio99444$17 implements Runnable {

	final Radio99444 this$0;
	final AudioItem val$item;

	 Radio99444$17(Radio99444 radio99444, AudioItem audioitem) {
		this.this$0 = radio99444;
		val$item = audioitem;
	}

	@Override
	public final void run() {
        // Shows the item's own title and description with every looked-up field blanked. Here
        // prepareTrackInfoDialog runs before the fields are set.
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
