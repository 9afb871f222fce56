package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99421$18 implements Runnable {

    final Radio99421 this$0;
    
    Radio99421$18(Radio99421 radio99421) {
        this$0 = radio99421;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before reporting the failure with a long toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
