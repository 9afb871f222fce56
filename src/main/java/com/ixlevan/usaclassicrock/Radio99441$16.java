/*
 * Turns a finished track info lookup into the activity's track info dialog. It dismisses dialog 3
 * and clears the pending request, then fills the activity's track info fields from the item and
 * the lookup result. It then flags the dialog as showing and opens dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99441$16 implements TrackInfoCallback {
    final Radio99441 activity;
    final AudioItem item;

    Radio99441$16(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        activity = paramRadio99441;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;

        if (paramTrackInfo != null) {
            activity.trackInfoArtist = paramTrackInfo.artist;
            activity.trackInfoAlbum = paramTrackInfo.album;
            activity.trackInfoYear = paramTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
