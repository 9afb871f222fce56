/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99437$18 implements Runnable {
	final Radio99437 radio;

	Radio99437$18(Radio99437 owner) {
		radio = owner;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
