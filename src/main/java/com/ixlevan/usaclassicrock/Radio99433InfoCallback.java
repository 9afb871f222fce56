/*
 * Callback that, once track information arrives, closes the owner's dialogs, copies the title and
 * description from the AudioItem and the artist, album and year from the TrackInfo, then shows
 * dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99433InfoCallback implements InfoCallback
{
  private final Radio99433 owner;
  private final AudioItem item;

  Radio99433InfoCallback(final Radio99433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;

  } // end of Radio99433InfoCallback()


  @Override
  public final void trackInfoReceived(final TrackInfo info) {
    owner.removeDialog(3);
    owner.dismissDialogs();

    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings.
    if(info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;

    owner.stopTrackInfoUpdateTask();
    owner.showDialog(2);
  }

} // end of Radio99433InfoCallback
