/*
 * Opens the activity's track info dialog with no lookup result. It removes dialog 3 and clears the
 * pending request, then fills only the item's title and description and leaves artist, album, year
 * and shoutcast empty before showing dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99441$17 implements Runnable {
    final Radio99441 activity;
    final AudioItem item;

    Radio99441$17(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        activity = paramRadio99441;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
