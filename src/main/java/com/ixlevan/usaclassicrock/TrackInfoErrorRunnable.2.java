/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the Context.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio99445 owner;

    TrackInfoErrorRunnable(Radio99445 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
