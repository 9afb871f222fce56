package com.ixlevan.usaclassicrock;

final class Radio99432$16
    implements TrackInfoCallback
{

    final Radio99432 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
        this$0.removeDialog(3);
        Radio99432.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Null track info blanks artist, album and year, so nothing carries over from an
            // earlier item.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio99432.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio99432.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio99432$16(Radio99432 radio99432, AudioItem audioitem)
    {
        this$0 = radio99432;
        val$item = audioitem;
    }
}
