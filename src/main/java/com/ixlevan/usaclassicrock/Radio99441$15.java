/*
 * Listens to one stream metadata load for one activity and one AudioItem. A result is passed,
 * together with that item, to the activity's showTrackInfo, and failures can record the item's uri
 * on the activity.
 */
package com.ixlevan.usaclassicrock;

final class Radio99441$15 implements StreamMetadataTask.LoadListener {
    final Radio99441 activity;
    final AudioItem item;

    Radio99441$15(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        activity = paramRadio99441;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackResult) {
        activity.showTrackInfo(item, paramTrackResult);
    }

    /**
     * Any other error code is ignored, so lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String paramString, int paramInt) {
        // Mark the item's uri as bad for these two error codes
        if (paramInt == -3 || paramInt == -1) {
            activity.lastBadHtml = item.uri;
        }
    }
}
