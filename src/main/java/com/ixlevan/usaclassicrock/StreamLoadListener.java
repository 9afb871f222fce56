/*
 * Listener for StreamMetadataTask that sends a successful result, together with the AudioItem it
 * was made for, to owner.showTrackInfo. Errors never reach the owner's dialogs.
 */
package com.ixlevan.usaclassicrock;

final class StreamLoadListener implements StreamMetadataTask.LoadListener {
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  final Radio99422 owner;
  final AudioItem item;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  StreamLoadListener(Radio99422 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void onResult(TrackInfo2 trackInfo) {
    // The item is passed along with trackInfo because the result alone does not say which item it
    // belongs to.
    owner.showTrackInfo(item, trackInfo);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void onError(String response, int responseCode) {
    // Only response codes -3 and -1 keep the item's URL in owner.lastBadHtml. Other errors are
    // dropped without notice.
    if (responseCode == -3 || responseCode == -1) {
      owner.lastBadHtml = item.uri;
    }
  }

}
