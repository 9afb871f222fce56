package com.ixlevan.usaclassicrock;

final class Radio99425$15 implements TrackInfoLoader.LoadListener {
   final Radio99425 this$0;
   final AudioItem val$item;

   Radio99425$15(Radio99425 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 trackInfo) {
      this.this$0.showTrackInfo(this.val$item, trackInfo);
   }

   @Override
   public final void onError(String responseHtml, int errCode) {
      // Only error codes -3 and -1 keep the response HTML. Other codes are dropped.
      if(errCode == -3 || errCode == -1) {
         this.this$0.lastBadHtml = responseHtml;
      }

   }
}
