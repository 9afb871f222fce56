package com.ixlevan.usaclassicrock;

final class Radio99427$17
    implements Runnable
{
    final Radio99427 this$0;
    final AudioItem val$audioItem;

    Radio99427$17(Radio99427 radio99427, AudioItem audioitem)
    {
        this$0 = radio99427;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio99427.access$5200(this$0);
        Radio99427.access$5400(this$0);
        this$0.trackTitle = val$audioItem.title;
        // Blanked so values from an earlier track do not carry over.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        Radio99427.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
