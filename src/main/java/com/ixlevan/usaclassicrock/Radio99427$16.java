/*
 * Handles a TrackInfo lookup for one audio item. It removes dialog 3, fills the activity's track
 * fields and shows dialog 2. Artist, album and year come from the result, or are left empty when
 * the result is null.
 */
package com.ixlevan.usaclassicrock;

final class Radio99427$16 implements TrackInfoCallback
{
    final Radio99427 activity;
    final AudioItem item;

    Radio99427$16(Radio99427 radio99427, AudioItem audioitem)
    {
        activity = radio99427;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        activity.removeDialog(3);
        Radio99427.access$5200(activity);
        // Title and description always come from the item, not from the lookup result, and the
        // shoutcast field is always cleared.
        activity.trackTitle = item.title;
        if (result != null)
        {
            activity.trackArtist = result.artist;
            activity.trackAlbum = result.album;
            activity.trackYear = result.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Radio99427.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio99427.access$5400(activity);
        activity.showDialog(2);
    }
}
