/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99449$18 implements Runnable {

	Radio99449$18 (Radio99449 parent) {
		this.outer = parent;
	}

	final Radio99449 outer;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
