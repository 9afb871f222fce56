/*
 * Runnable that fills Radio99422's track-info fields from the AudioItem alone: title and
 * description from the item, with artist, album, year and Shoutcast text cleared. Before that it
 * removes dialog 3, closes any current dialog and prepares the track-info dialog, and it ends by
 * showing dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class ShowTrackInfoTask implements Runnable {
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  final Radio99422 owner;
  final AudioItem item;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  ShowTrackInfoTask(Radio99422 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.ensureCurrentDialogIsClosed();
    owner.prepareTrackInfoDialog();
    
    // Every field is overwritten, so nothing from an earlier track is left in the dialog.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtistText = "";
    owner.trackInfoAlbumText = "";
    owner.trackInfoYearText = "";
    owner.trackInfoShoutcastText = "";
    owner.trackInfoDescriptionText = item.description;
    owner.prepareTrackInfoImage();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
