package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99427$18
    implements Runnable
{
    final Radio99427 this$0;

    Radio99427$18(Radio99427 radio99427)
    {
        this$0 = radio99427;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen behind
        // the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
