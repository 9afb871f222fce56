/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99425$18 implements Runnable {
   final Radio99425 activity;

   Radio99425$18(Radio99425 radio) {
      this.activity = radio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
