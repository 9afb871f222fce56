package com.ixlevan.usaclassicrock;

final class Radio99421$17 implements Runnable {

    final Radio99421 this$0;
    final AudioItem val$item;
    
    Radio99421$17(Radio99421 radio99421, AudioItem audioitem) {
        this$0 = radio99421;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are set.
        // Every info field is blank here except the title and description.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
