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
	public final void onResult(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the item's uri in lastBadHtml. Other codes are ignored.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			this.radio.lastBadHtml = item.uri;
		}
	}

	@Override
	public final void onError(String html) {
		// No answer (the uri back) shows the item alone and may be tried again; any other
		// failure marks the uri as bad and shows the error dialog.
		if (item.uri.equals(html)) {
			onResult(TrackInfo2.empty());
		} else {
			onError(html, -1);
			this.radio.showTrackInfoError();
		}
	}

}
