/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the stored item, then
 * refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99425$16 implements TrackInfoCallback {
   final Radio99425 activity;
   final AudioItem item;

   Radio99425$16(Radio99425 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideTrackInfoProgress();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings;
      // the title and description always come from the item.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is cleared on both paths.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.refreshPlaybackUi();
      this.activity.showDialog(2);
   }
}
