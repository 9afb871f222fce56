package com.ixlevan.usaclassicrock;

final class Radio99444$15 implements StreamMetadataTask.LoadListener {

	final Radio99444 this$0;
	final AudioItem val$item;

	 Radio99444$15(Radio99444 radio99444, AudioItem audioitem) {
		this.this$0 = radio99444;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 info2) {
		this$0.showTrackInfo(val$item, info2);
	}

	@Override
	public final void onError(String html, int loadResult) {
		// Only results -3 and -1 store the item's uri in lastBadHtml. Other failures leave it unchanged.
		if (loadResult == -3 || loadResult == -1) {
			this$0.lastBadHtml = val$item.uri;
		}
	}
}
