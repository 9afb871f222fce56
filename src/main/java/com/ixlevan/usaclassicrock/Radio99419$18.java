/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99419$18 implements Runnable {
	
	final Radio99419 outer;
	
	Radio99419$18(Radio99419 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
