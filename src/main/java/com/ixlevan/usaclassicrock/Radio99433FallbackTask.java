/*
 * Runnable that closes the owner's dialogs, stops its track-info update task, fills the track-info
 * fields from the AudioItem alone and then shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99433FallbackTask implements Runnable
{
  private final Radio99433 owner;
  private final AudioItem item;

  Radio99433FallbackTask(final Radio99433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;

  } // end of Radio99433FallbackTask()


  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.dismissDialogs();
    owner.stopTrackInfoUpdateTask();

    owner.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings so that values left on the owner
    // by an earlier track do not appear.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

} // end of Radio99433FallbackTask
