/*
 * Adapts HtmlLoader results to the Radio99445 screen: a successful result is passed on with its
 * item to showTrackInfo, and some errors keep the failed HTML on the owner.
 */
package com.ixlevan.usaclassicrock;

final class TrackResultListener
        implements HtmlLoader.ResultListener {

    final Radio99445 owner;
    final AudioItem item;

    TrackResultListener(Radio99445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String failedHtml, int errorCode) {
        // Only these two codes store the HTML; any other error code is dropped without effect.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = failedHtml;
        }
    }
}
