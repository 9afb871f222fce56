/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Radio99440 outer;

    ShowTrackInfoErrorRunnable(Radio99440 radio99440) {
        outer = radio99440;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
