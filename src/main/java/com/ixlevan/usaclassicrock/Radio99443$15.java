package com.ixlevan.usaclassicrock;

// Listener that passes loaded track info for an audio item on to the activity,
// and keeps the returned text for error codes -3 and -1.
final class Radio99443$15 implements TrackInfoLoader.LoadListener {

    @Override
    public final void onLoaded( TrackInfo2 trackInfo2 ) {
        Radio99443.access$3100( parent, item, trackInfo2 );
    }

    @Override
    public final void onError( String html, int errorCode ) {
        if (errorCode == -3 || errorCode == -1) {
            // Overwrites any earlier value, so only the latest such html is kept.
            parent.lastBadHtml = html;
        }
    }

    Radio99443$15( Radio99443 radio99443, AudioItem item ) {
        parent = radio99443;
        this.item = item;
    }

    final Radio99443 parent;
    final AudioItem item;
}
