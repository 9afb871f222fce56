/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99421$18 implements Runnable {

    final Radio99421 activity;
    
    Radio99421$18(Radio99421 radio99421) {
        activity = radio99421;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
