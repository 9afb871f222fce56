package com.ixlevan.usaclassicrock;

final class Radio99448$15
implements StreamMetadataTask.LoadListener
{
  final Radio99448 this$0;
  final AudioItem val$item;

  Radio99448$15(Radio99448 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    // Passes on the item captured at creation together with the result.
    Radio99448.access$3100(this.this$0, this.val$item, result);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Only error codes -3 and -1 store the HTML. Other codes are ignored.
    if ((error == -3) || (error == -1))
      this.this$0.errorHtml = html;
  }
}
