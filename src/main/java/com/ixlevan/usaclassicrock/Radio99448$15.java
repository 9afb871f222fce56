/*
 * Passes a stream-metadata result for one AudioItem back to the Radio99448 activity through
 * access$3100. On error it keeps the error HTML only for codes -3 and -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99448$15
implements StreamMetadataTask.LoadListener
{
  final Radio99448 activity;
  final AudioItem item;

  Radio99448$15(Radio99448 radio, AudioItem item)
  {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    Radio99448.access$3100(this.activity, this.item, result);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Other error codes leave errorHtml unchanged.
    if ((error == -3) || (error == -1))
      this.activity.errorHtml = html;
  }
}
