package com.ixlevan.usaclassicrock;

/**
 * Receives track info for one AudioItem and shows it in dialog 2.
 */
final class Radio99441$16 implements TrackInfoCallback {
    final Radio99441 this$0;
    final AudioItem val$item;

    Radio99441$16(Radio99441 paramRadio99441, AudioItem paramAudioItem) {
        this$0 = paramRadio99441;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$item.title;

        // With no info, artist, album and year are blanked so values from the previous track are
        // not shown.
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever the lookup returned.
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
