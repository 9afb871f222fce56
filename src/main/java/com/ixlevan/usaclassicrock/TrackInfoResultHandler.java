/*
 * TrackInfoCallback that fills Radio99422's track-info fields and shows dialog 2. Artist, album
 * and year come from the TrackInfo; the title and description come from the AudioItem. Unlike
 * ShowTrackInfoTask, it calls prepareTrackInfoDialog after the fields are set, not before.
 */
package com.ixlevan.usaclassicrock;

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
    owner.removeDialog(3);
    owner.ensureCurrentDialogIsClosed();
    owner.trackInfoTitle = item.title;
    // A null trackInfo gives empty artist, album and year, so no values are left over from an
    // earlier track.
    if (trackInfo != null) {
      owner.trackInfoArtistText = trackInfo.artist;
      owner.trackInfoAlbumText = trackInfo.album;
      owner.trackInfoYearText = trackInfo.year;
    } else {
      owner.trackInfoArtistText = "";
      owner.trackInfoAlbumText = "";
      owner.trackInfoYearText = "";
    }
    owner.trackInfoShoutcastText = "";
    owner.trackInfoDescriptionText = item.description;
    owner.prepareTrackInfoImage();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
