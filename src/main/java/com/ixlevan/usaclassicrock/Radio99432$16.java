/*
 * A callback that closes dialog 3, fills the activity's track-info fields from the item and the
 * lookup result, and then shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99432$16
    implements TrackInfoCallback
{

    final Radio99432 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, so values from an earlier track do
        // not show.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The fields are set before this call, so it reads the new values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Radio99432$16(Radio99432 radio99432, AudioItem audioitem)
    {
        activity = radio99432;
        item = audioitem;
    }
}
