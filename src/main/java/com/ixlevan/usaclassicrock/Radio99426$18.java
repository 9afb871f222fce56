package com.ixlevan.usaclassicrock;

import android.widget.Toast;

/**
 * Only dismisses the progress dialog and shows a message; the track info fields and
 * showingTrackInfo keep their values.
 */
final class Radio99426$18 implements Runnable
{    
	final /* synthetic */ Radio99426 outer;

	Radio99426$18 (Radio99426 context)
	{
		this.outer = context;
	}
		
	@Override
	public final void run()
	{
		// Dismiss the progress dialog:
		outer.removeDialog(3);
		
		// Display an error message:
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
