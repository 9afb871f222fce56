/*
 * Callback that fills the activity's track info fields from a looked-up TrackInfo, or blanks them
 * when none came back, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99421$16 implements TrackInfoCallback {

    final Radio99421 activity;
    final AudioItem item;
    
    Radio99421$16(Radio99421 radio99421, AudioItem audioitem) {
        activity = radio99421;
        item = audioitem;
    }

    /* (non-Javadoc)
     * @see com.ixlevan.usaclassicrock.TrackInfoCallback#onInfo(
     * com.ixlevan.usaclassicrock.TrackInfo)
     */
    @Override
    public final void onInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with the item's title and description and an empty
        // artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
