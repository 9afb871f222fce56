/*
 * Shows the track-info dialog for one AudioItem using only its title and description. It blanks
 * artist, album, year and shoutcast before marking info as showing and opening dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99448$17
implements Runnable
{
  final Radio99448 activity;
  final AudioItem item;

  Radio99448$17(Radio99448 radio, AudioItem item)
  {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio99448.access$5200(this.activity);
    Radio99448.access$5400(this.activity);
    // Blanking these fields keeps values from a previous track out of the dialog.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio99448.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
