/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99431$18 implements Runnable {
    final Radio99431 radio;

    Radio99431$18(Radio99431 radio99431) {
        radio = radio99431;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
