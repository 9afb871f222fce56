/*
 * Passes track info fetched for one AudioItem to the outer Radio99419 for display, and stores the
 * HTML of results coded -1 or -3 as its lastBadHtml.
 */
package com.ixlevan.usaclassicrock;

final class Radio99419$15 implements TrackInfoFetcher.Listener {
	
	final Radio99419 outer;
	final AudioItem item;
	
	Radio99419$15(Radio99419 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onHtmlResult(String html, int resultCode) {
		switch (resultCode) {
		case -1:
		case -3:
			outer.lastBadHtml = html;
			break;
		}
	}

}
