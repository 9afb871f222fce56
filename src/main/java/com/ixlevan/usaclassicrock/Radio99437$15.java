/*
 * Hands a track info result for one audio item to the owning screen, or keeps the HTML from a
 * failed request.
 */
package com.ixlevan.usaclassicrock;

final class Radio99437$15 implements TrackInfoRequest.Callback {
	final Radio99437 radio;
	final AudioItem item;

	Radio99437$15(Radio99437 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
