/*
 * Passes track results to the activity for display, and keeps the HTML on the activity only for
 * error codes -3 and -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99434$15 implements HtmlLoader.ResultListener {
	
	Radio99434$15(final Radio99434 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

    final Radio99434 owner;
	final AudioItem item;
    
	@Override
	public final void onTrackResult(TrackResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onHtmlResult(String html, int error) {
		if (error == -3
				|| error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
