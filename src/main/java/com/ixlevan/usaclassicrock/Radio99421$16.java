package com.ixlevan.usaclassicrock;

final class Radio99421$16 implements TrackInfoCallback {

    final Radio99421 this$0;
    final AudioItem val$item;
    
    Radio99421$16(Radio99421 radio99421, AudioItem audioitem) {
        this$0 = radio99421;
        val$item = audioitem;
    }

    /* (non-Javadoc)
     * @see com.ixlevan.usaclassicrock.TrackInfoCallback#onInfo(
     * com.ixlevan.usaclassicrock.TrackInfo)
     */
    @Override
    public final void onInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // A null info leaves artist, album and year as empty strings rather than null before the
        // views are updated.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields and views are filled before dialog 2 is shown, so the dialog opens with
        // current text.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
