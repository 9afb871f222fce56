/*
 * Shows dialog 2 with track info built only from the AudioItem's title and description, blanking
 * the artist, album, year and shoutcast fields after removing dialog 3.
 */
package com.ixlevan.usaclassicrock;

final class Radio99428$17 implements Runnable {
    final Radio99428 radio;
    final AudioItem item;

    Radio99428$17(final Radio99428 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        Radio99428.access$5200(this.radio);

        // Unlike Radio99428$16, this calls access$5400 before the fields are filled and before
        // showingTrackInfo is set.
        Radio99428.access$5400(this.radio);

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio99428.access$5000(this.radio);

        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
