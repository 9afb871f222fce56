/*
 * Passes a loaded TrackInfo2 and the stored item to showTrackInfo; for error codes -3 or -1 it
 * keeps the response HTML in lastBadHtml, and it ignores other codes.
 */
package com.ixlevan.usaclassicrock;

final class Radio99425$15 implements TrackInfoLoader.LoadListener {
   final Radio99425 activity;
   final AudioItem item;

   Radio99425$15(Radio99425 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String responseHtml, int errCode) {
      if(errCode == -3 || errCode == -1) {
         this.activity.lastBadHtml = responseHtml;
      }

   }
}
