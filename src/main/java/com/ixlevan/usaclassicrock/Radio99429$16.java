/*
 * Callback that shows track info for one AudioItem once info arrives: it removes dialog 3, runs
 * the owner's helpers, fills the owner's track-info fields from the item and the TrackInfo, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ixlevan.usaclassicrock;

final class Radio99429$16 implements InfoCallback {

    final Radio99429 owner;
    final AudioItem item;

    Radio99429$16(Radio99429 radio99429, AudioItem audioitem)
    {
        owner = radio99429;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio99429.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null TrackInfo still leads to dialog 2, with blank artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio99429.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio99429.access$5400(owner);
        owner.showDialog(2);
    }
}
