/*
 * Runnable that removes dialog 3 and shows dialog 2 with the item's title and description,
 * clearing artist, album, year and the shoutcast field.
 */
package com.ixlevan.usaclassicrock;

final class Radio99421$17 implements Runnable {

    final Radio99421 activity;
    final AudioItem item;
    
    Radio99421$17(Radio99421 radio99421, AudioItem audioitem) {
        activity = radio99421;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the info callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
