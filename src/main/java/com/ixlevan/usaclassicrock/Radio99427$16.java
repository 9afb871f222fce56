package com.ixlevan.usaclassicrock;

final class Radio99427$16 implements TrackInfoCallback
{
    final Radio99427 this$0;
    final AudioItem val$audioItem;

    Radio99427$16(Radio99427 radio99427, AudioItem audioitem)
    {
        this$0 = radio99427;
        val$audioItem = audioitem;
    }

    /**
     * When the lookup returns no result, artist, album and year are blanked so values from the
     * previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this$0.removeDialog(3);
        Radio99427.access$5200(this$0);
        this$0.trackTitle = val$audioItem.title;
        if (result != null)
        {
            this$0.trackArtist = result.artist;
            this$0.trackAlbum = result.album;
            this$0.trackYear = result.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared, because this path gives no shoutcast data.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        Radio99427.access$5000(this$0);
        // All track fields are set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Radio99427.access$5400(this$0);
        this$0.showDialog(2);
    }
}
