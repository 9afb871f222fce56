/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast fields blank, removing dialog 3 first and showing dialog 2
 * last.
 */
package com.ixlevan.usaclassicrock;

final class Radio99429$17
      implements Runnable
  {

    final Radio99429 owner;
    final AudioItem item;

    Radio99429$17(Radio99429 radio99429, AudioItem audioitem)
    {
        owner = radio99429;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio99429.access$5200(owner);
        Radio99429.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio99429.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
