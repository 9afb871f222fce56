/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a Toast with duration 1, the
 * Toast.LENGTH_LONG value.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99427$18
    implements Runnable
{
    final Radio99427 activity;

    Radio99427$18(Radio99427 radio99427)
    {
        activity = radio99427;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
