package com.ixlevan.usaclassicrock;

final class Radio99421$15 implements StreamMetadataTask.LoadListener {
    
    final Radio99421 activity;
    final AudioItem item;
    
    Radio99421$15(Radio99421 radio99421, AudioItem audioitem) {
        activity = radio99421;
        item = audioitem;
    }

    /**
     * Remembers the file when the status is -3 or -1.
     */
    @Override public final void onFileReady(
            final String file, final int status) {
        // Only statuses -3 and -1 record the file; any other status keeps the previous
        // lastBadHtml.
        if (status == -3
                || status == -1) {
            activity.lastBadHtml = file;
        }
    }

    /**
     * Hands the resolved track info to the activity.
     */
    @Override public final void onResolved(final TrackInfo2 info) {
        // Passes the item captured at construction together with the resolved info.
        Radio99421.access$3100(activity, item, info);
    }
}
