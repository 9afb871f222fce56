/*
 * Passes the result of an HTML track-info load back to the owning activity through setTrackInfo,
 * together with the item it was requested for.
 */
package com.ixlevan.usaclassicrock;

final class HtmlLoadListener implements HtmlTrackInfoLoader.LoadListener {
    final Radio99440 outer;

    final AudioItem item;

    HtmlLoadListener(Radio99440 radio99440, AudioItem audioItem) {
        outer = radio99440;
        item = audioItem;
    }

    @Override
    public final void onLoaded(HtmlTrackInfo trackInfo) {
        outer.setTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned page in lastBadHtml. Any other code is
        // ignored.
        if (errorCode == -3 ||
                errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
