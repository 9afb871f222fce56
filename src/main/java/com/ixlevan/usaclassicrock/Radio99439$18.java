/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99439$18 implements Runnable {

    final Radio99439 radio;

    Radio99439$18(Radio99439 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The activity itself serves as the toast's context.
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
