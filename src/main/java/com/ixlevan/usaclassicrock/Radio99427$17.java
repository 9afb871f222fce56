/*
 * Shows track info for one audio item without any looked-up details. It removes dialog 3, takes
 * the title and description from the item, clears artist, album, year and shoutcast, and then
 * shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99427$17
    implements Runnable
{
    final Radio99427 activity;
    final AudioItem item;

    Radio99427$17(Radio99427 radio99427, AudioItem audioitem)
    {
        activity = radio99427;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio99427.access$5200(activity);
        Radio99427.access$5400(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Radio99427.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
