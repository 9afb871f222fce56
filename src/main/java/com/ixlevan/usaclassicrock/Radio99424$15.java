/*
 * Passes stream metadata results to its Radio99424 owner: track info goes with the item to
 * access$3100, and HTML is kept in owner.lastMetadataHtml only when the second argument is -3 or
 * -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99424$15 implements StreamMetadataTask.LoadListener {
	final Radio99424 owner;
	final AudioItem item;
	Radio99424$15(Radio99424 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2Result) {
		Radio99424.access$3100(owner, item, trackInfo2Result);
	}
	
	@Override
	public final void onHtmlLoaded(String html, int remainingBytesOrError) {
		if (remainingBytesOrError == -3
				|| remainingBytesOrError == -1)
			owner.lastMetadataHtml = html;
	}
}
