package com.ixlevan.usaclassicrock;

final class Radio99425$16 implements TrackInfoCallback {
   final Radio99425 this$0;
   final AudioItem val$item;

   Radio99425$16(Radio99425 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result clears artist, album and year so the dialog does not show values from an
      // earlier track.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      // showingTrackInfo is set before refreshPlaybackUi so that refresh sees it.
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshPlaybackUi();
      // The dialog opens last, after every field and view has been updated.
      this.this$0.showDialog(2);
   }
}
