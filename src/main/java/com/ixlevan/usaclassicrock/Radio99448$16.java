/*
 * Receives track info for one AudioItem and removes dialog 3. It fills the activity's trackInfo
 * fields from the item and the info, marks track info as showing, and then opens dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99448$16
implements TrackInfoCallback
{
  final Radio99448 activity;
  final AudioItem item;

  Radio99448$16(Radio99448 radio, AudioItem item)
  {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Radio99448.access$5200(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null info sets artist, album and year to empty strings, so values from an earlier track
    // are not shown.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio99448.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    Radio99448.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
