/*
 * A Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99432$18
    implements Runnable
{

    final Radio99432 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Radio99432$18(Radio99432 radio99432)
    {
        activity = radio99432;
    }
}
