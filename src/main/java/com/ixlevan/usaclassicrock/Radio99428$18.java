/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string to tell the
 * user track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99428$18 implements Runnable {
    final Radio99428 radio;

    Radio99428$18(final Radio99428 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
