/*
 * Receives HtmlLoader results for one AudioItem. A result is passed to Radio99449.access$3100 with
 * the item; for error types -3 and -1 the error data is stored in lastBadHtml, and other errors
 * are ignored.
 */
package com.ixlevan.usaclassicrock;

final class Radio99449$15 implements HtmlLoader.ResultListener {

	Radio99449$15(Radio99449 parent, AudioItem audioItem) {
		this.outer = parent;
		this.item = audioItem;
	}

	final Radio99449 outer;

	final AudioItem item;

	@Override
	public final void onResult(TrackResult result) {
		Radio99449.access$3100(
				this.outer, this.item, result);
	}

	@Override
	public final void onError(String errorData, int errorType) {
		if (errorType == -3 ||
				errorType == -1) {
			this.outer.lastBadHtml = errorData;
		}
	}

}
