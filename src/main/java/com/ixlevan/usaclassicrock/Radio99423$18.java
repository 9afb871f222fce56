/*
 * Closes the pending track info request dialog and tells the user, in a long toast, that track
 * info could not be obtained.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99423$18 implements Runnable
{
	Radio99423$18(final Radio99423 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3); // dismiss the track info request dialog.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Radio99423 radio;
}
