package com.ixlevan.usaclassicrock;

/**
 * Fills and shows the track info dialog for one item once the lookup returns.
 */
final class TrackInfoResultHandler implements TrackInfoCallback {
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  final Radio99422 owner;
  final AudioItem item;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  TrackInfoResultHandler(Radio99422 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and any open dialog closed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.ensureCurrentDialogIsClosed();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The fields are set before the prepare calls, which come after them.
    owner.prepareTrackInfoImage();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
