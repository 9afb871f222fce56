package com.ixlevan.usaclassicrock;

final class Radio99444$17 implements Runnable {

	final Radio99444 activity;
	final AudioItem item;

	 Radio99444$17(Radio99444 radio99444, AudioItem audioitem) {
		this.activity = radio99444;
		item = audioitem;
	}

	@Override
	public final void run() {
        // Shows the item's own title and description with every looked-up field blanked. Here
        // prepareTrackInfoDialog runs before the fields are set.
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
