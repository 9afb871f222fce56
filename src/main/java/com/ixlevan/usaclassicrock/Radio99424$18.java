/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99424$18 implements Runnable {
	final Radio99424 owner;
	Radio99424$18(Radio99424 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
