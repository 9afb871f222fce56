/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99446$18 implements Runnable {
	
	final Radio99446 radio;
	
	Radio99446$18(Radio99446 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        this.radio.removeDialog(3);                  
        Toast.makeText(this.radio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
