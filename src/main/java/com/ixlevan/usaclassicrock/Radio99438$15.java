/*
 * Listener for one item's stream metadata load: track info is shown through the outer activity,
 * and for reasons -3 or -1 the HTML is stored in lastBad7Html.
 */
package com.ixlevan.usaclassicrock;

final class Radio99438$15 implements StreamMetadataTask.LoadListener {
	final Radio99438 outer;
	final AudioItem item;
	Radio99438$15(Radio99438 radio99438, AudioItem audioItem) {
		outer = radio99438;
		item = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackinfo) {
		outer.showTrackInfo( item, trackinfo );
	}
	@Override
	public final void onLoadError(String html, int reason) {
		if (reason == -3 || reason == -1) {
			outer.lastBad7Html = html;
		}
	}
}
