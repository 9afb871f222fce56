package com.ixlevan.usaclassicrock;

/**
 * The item is fixed at construction, so the result is always shown against the item that was
 * looked up.
 */
final class Radio99433TrackListener implements HtmlLoader.ResultListener
{
  private final Radio99433 owner;
  private final AudioItem item;

  Radio99433TrackListener(final Radio99433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;

  } // end of Radio99433TrackListener()


  @Override
  public final void resultReceived(final TrackResult result) {
    owner.showTrackInfo(item, result);

  } // end of resultReceived()


  /**
   * Called to indicate a problem while retrieving the track information.
   * @param html   Text received when the problem occurred.
   * @param status Error code; the text is kept for the codes -3 and -1.
   */
  @Override
  public final void problemRetrieving(final String html, final int status) {
      if((status == -3) ||
          (status == -1)
          )
      {
        // Each qualifying call overwrites the earlier text, so only the latest one is kept.
        owner.lastBadHtml = html;
      }
  } // end of problemRetrieving()

}
