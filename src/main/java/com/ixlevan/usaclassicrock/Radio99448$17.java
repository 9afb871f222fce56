package com.ixlevan.usaclassicrock;

final class Radio99448$17
implements Runnable
{
  final Radio99448 this$0;
  final AudioItem val$item;

  Radio99448$17(Radio99448 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio99448.access$5200(this.this$0);
    Radio99448.access$5400(this.this$0);
    // Same display as with info, but with no info, so only the title and description are filled
    // in.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio99448.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
