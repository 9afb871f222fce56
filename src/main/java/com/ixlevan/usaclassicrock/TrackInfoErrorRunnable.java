/*
 * On run, removes dialog 3 from the given Radio99442 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio99442 radio;

	TrackInfoErrorRunnable(Radio99442 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
