/*
 * Shows the track-info dialog with only the stored item's title and description, clearing artist,
 * album, year and Shoutcast. This matches the null-result path of Radio99425$16, except that
 * refreshPlaybackUi runs before the fields are set, not after.
 */
package com.ixlevan.usaclassicrock;

final class Radio99425$17 implements Runnable {
   final Radio99425 activity;
   final AudioItem item;

   Radio99425$17(Radio99425 radio, AudioItem item) {
      this.activity = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideTrackInfoProgress();
      this.activity.refreshPlaybackUi();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
