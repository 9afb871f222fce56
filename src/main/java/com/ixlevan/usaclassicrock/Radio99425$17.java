package com.ixlevan.usaclassicrock;

final class Radio99425$17 implements Runnable {
   final Radio99425 this$0;
   final AudioItem val$item;

   Radio99425$17(Radio99425 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      // Here refreshPlaybackUi runs before showingTrackInfo becomes true, so this refresh sees the
      // earlier value.
      this.this$0.refreshPlaybackUi();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
