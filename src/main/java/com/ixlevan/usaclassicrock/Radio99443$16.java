package com.ixlevan.usaclassicrock;

// TrackInfoCallback implementation that fills in the track info fields from the
// received track info, or with empty values if none was received, and shows the
// track info dialog.
final class Radio99443$16 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        this.radio.removeDialog( 3 );
        Radio99443.access$5200( this.radio );
        this.radio.trackInfoTitle = this.clickedOn.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast is always cleared, even when track info arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.clickedOn.description;

        // Every track info field is filled in before access$5000 runs.
        Radio99443.access$5000( this.radio );

        this.radio.showingTrackInfo = true;
        // Here access$5400 runs after showingTrackInfo is set; the Runnable in Radio99443$17 calls
        // it before filling the fields.
        Radio99443.access$5400( this.radio );
        this.radio.showDialog( 2 );
    }

    Radio99443$16( Radio99443 radio99443, AudioItem item ) {
        this.radio = radio99443;
        this.clickedOn = item;
    }

    final Radio99443 radio;
    final AudioItem clickedOn;
}
