package com.ixlevan.usaclassicrock;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album and year stay blank.
 */
final class Radio99441$17 implements Runnable {
    final Radio99441 this$0;
    final AudioItem val$item;

    Radio99441$17(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        this$0 = paramRadio99441;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        // These are the same fields that Radio99441$16 fills, so dialog 2 shows no leftover
        // values.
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
}
