/*
 * Runnable that closes dialog 3 and shows dialog 2 with the clicked item's title and description,
 * leaving every other track field blank.
 */
package com.ixlevan.usaclassicrock;

final class Radio99443$17 implements Runnable {

    @Override
    public final void run() {
        this.radio.removeDialog( 3 );
        Radio99443.access$5200( this.radio );
        Radio99443.access$5400( this.radio );
        this.radio.trackInfoTitle = this.clickedOn.title;
        // No track info exists on this path, so these fields are cleared instead of keeping values
        // from an earlier item.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.clickedOn.description;

        Radio99443.access$5000( this.radio );

        this.radio.showingTrackInfo = true;
        this.radio.showDialog( 2 );
    }

    Radio99443$17( Radio99443 radio99443, AudioItem item ) {
        this.radio = radio99443;
        this.clickedOn = item;
    }

    final Radio99443 radio;
    final AudioItem clickedOn;
}
