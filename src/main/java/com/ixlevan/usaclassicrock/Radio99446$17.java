/*
 * Shows the track dialog for an item using only its title and description. It clears the artist,
 * album, year and shoutcast fields, following the same sequence as the callback does for a null
 * result.
 */
package com.ixlevan.usaclassicrock;

final class Radio99446$17 implements Runnable {
    final Radio99446 radio;
    final AudioItem item;

    Radio99446$17(Radio99446 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.radio.removeDialog(3);
        this.radio.beforeShowingTrackInfo();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.onShowingTrackInfoChanged();
        this.radio.showDialog(2);
    }
}
