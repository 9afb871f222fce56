/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99444$18 implements Runnable {

	final Radio99444 activity;

	 Radio99444$18(Radio99444 radio99444) {
		this.activity = radio99444;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
