/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99434$18 implements Runnable {

	Radio99434$18(final Radio99434 activity) {
		owner = activity;
	}

	final Radio99434 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
