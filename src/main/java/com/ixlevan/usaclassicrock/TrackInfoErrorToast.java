/*
 * Runnable that removes the radio's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio99450 radio;

    TrackInfoErrorToast(final Radio99450 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
