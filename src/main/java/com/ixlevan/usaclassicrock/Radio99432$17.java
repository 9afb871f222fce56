/*
 * A Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving the other track-info fields blank.
 */
package com.ixlevan.usaclassicrock;

final class Radio99432$17
    implements Runnable
{

    final Radio99432 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // These are blanked so that values from an earlier track do not appear in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Radio99432$17(Radio99432 radio99432, AudioItem audioitem)
    {
        activity = radio99432;
        item = audioitem;
    }
}
