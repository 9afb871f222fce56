package com.ixlevan.usaclassicrock;

final class Radio99448$16
implements TrackInfoCallback
{
  final Radio99448 this$0;
  final AudioItem val$item;

  Radio99448$16(Radio99448 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Radio99448.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info blanks artist, album and year, so these fields never keep values from an earlier
    // track.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Dialog 3 is removed before dialog 2 is shown. The Shoutcast field is always cleared.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio99448.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio99448.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
