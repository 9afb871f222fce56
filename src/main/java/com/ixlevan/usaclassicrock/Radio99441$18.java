/*
 * Dismisses dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99441$18 implements Runnable {
    final Radio99441 activity;

    Radio99441$18(Radio99441 paramRadio99441) {
        activity = paramRadio99441;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
