package com.ixlevan.usaclassicrock;

final class Radio99444$15 implements StreamMetadataTask.LoadListener {

	final Radio99444 activity;
	final AudioItem item;

	 Radio99444$15(Radio99444 radio99444, AudioItem audioitem) {
		this.activity = radio99444;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int loadResult) {
		// Only results -3 and -1 store the item's uri in lastBadHtml. Other failures leave it unchanged.
		if (loadResult == -3 || loadResult == -1) {
			activity.lastBadHtml = item.uri;
		}
	}
}
