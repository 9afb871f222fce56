/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99436$18 implements Runnable {
	final Radio99436 outer;

	Radio99436$18(Radio99436 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
