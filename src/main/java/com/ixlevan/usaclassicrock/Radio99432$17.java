package com.ixlevan.usaclassicrock;

final class Radio99432$17
    implements Runnable
{

    final Radio99432 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same display as the track-info callback, but artist, album and year are always blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio99432$17(Radio99432 radio99432, AudioItem audioitem)
    {
        this$0 = radio99432;
        val$item = audioitem;
    }
}
