package com.ixlevan.usaclassicrock;

/**
 * Passes metadata loaded for item back to radio.
 */
final class Radio99446$15 implements StreamMetadataTask.LoadListener {

	final Radio99446 radio;
	final AudioItem item;
	
	Radio99446$15(Radio99446 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.radio.onLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the html in lastBadHtml. Other codes are ignored.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			this.radio.lastBadHtml = html;
		}
	}

}
