/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Radio99435 radio;
	
	TrackInfoErrorTask(Radio99435 radio)
	{
		this.radio = radio;
	}
				
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
