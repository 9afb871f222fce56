/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99443$18 implements Runnable {

    @Override
    public final void run() {
        this.radio.removeDialog( 3 );
        Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    Radio99443$18( Radio99443 radio99443 ) {
        this.radio = radio99443;
    }

    final Radio99443 radio;
}
