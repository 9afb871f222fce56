package com.ixlevan.usaclassicrock;

final class Radio99444$15 implements StreamMetadataTask.LoadListener {

	final Radio99444 this$0;
	final AudioItem val$item;

	 Radio99444$15(Radio99444 radio99444, AudioItem audioitem) {
		this.this$0 = radio99444;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 info2) {
		Radio99444.access$3100(this$0, val$item, info2);
	}

	@Override
	public final void onLoadFailed(String html, int loadResult) {
		// Only results -3 and -1 store the page in lastBadHtml. Other failures leave it unchanged.
		if (loadResult == -3 || loadResult == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
