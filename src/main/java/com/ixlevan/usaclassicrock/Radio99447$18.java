package com.ixlevan.usaclassicrock;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a toast saying the track info could not be obtained.
 */
final class Radio99447$18 implements Runnable {
    final Radio99447 owner;

    Radio99447$18(Radio99447 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Remove the progress dialog (id 3):
        owner.removeDialog(3);

        // The failure is reported as a long toast, not a dialog, once the progress dialog is gone.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
