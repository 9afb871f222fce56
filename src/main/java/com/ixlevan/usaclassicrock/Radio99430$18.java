/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99430$18 implements Runnable {
    final Radio99430 outer;

	  Radio99430$18(Radio99430 obj) {
	    outer = obj;
	  }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
