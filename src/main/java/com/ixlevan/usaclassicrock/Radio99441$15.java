package com.ixlevan.usaclassicrock;

/**
 * Result listener bound to one AudioItem for the Radio99441 activity.
 */
final class Radio99441$15 implements StreamMetadataTask.LoadListener {
    final Radio99441 this$0;
    final AudioItem val$item;

    Radio99441$15(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        this$0 = paramRadio99441;
        val$item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 paramTrackResult) {
        // Passes the item and its result back to the activity.
        this$0.showTrackInfo(val$item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Mark the item's uri as bad for these two error codes
        if (paramInt == -3 || paramInt == -1) {
            this$0.lastBadHtml = val$item.uri;
        }
    }
}
