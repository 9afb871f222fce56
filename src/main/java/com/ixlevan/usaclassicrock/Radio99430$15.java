/*
 * Forwards stream metadata for one audio item to its Radio99430 instance. For error states -3 and
 * -1, it stores the returned HTML in lastHtml, and it ignores other states.
 */
package com.ixlevan.usaclassicrock;

final class Radio99430$15 implements StreamMetadataLoader.STMLoadListener {
    final Radio99430 outer;
    final AudioItem item;
	  
	  Radio99430$15(Radio99430 obj, AudioItem item) {
	    outer = obj;
      this.item=item;
	  }

  @Override
  public final void onItemReady(TrackInfo2 trackInfo) {
    outer.onStreamMetadataReady(item, trackInfo);
  }

    @Override
    public final void onErrorCode(String html, int state) {
        if (state == -3 || state == -1) {
            outer.lastHtml = html;
        }
    }

}
