package com.ixlevan.usaclassicrock;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Radio99420$18 implements Runnable {
    final Radio99420 radio;

    Radio99420$18(Radio99420 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // the progress dialog is removed before the toast appears.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
