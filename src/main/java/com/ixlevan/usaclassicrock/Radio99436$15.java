/*
 * Listener for loading the details of one AudioItem. Loaded details are passed, with the item, to
 * Radio99436.access$3100, and a status message is kept only for some codes.
 */
package com.ixlevan.usaclassicrock;

final class Radio99436$15 implements TrackInfoLoader.LoadListener {
	final Radio99436 outer;
	final AudioItem item;

	Radio99436$15(Radio99436 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackDetails details) {
		Radio99436.access$3100(this.outer, this.item, details);
	}

	@Override
	public final void onStatus(String message, int code) {
		switch(code) {
		// Codes -3 and -1 both store the message in trackInfoMessage. All other codes fall into
		// the empty default and are ignored.
		case -3:
		case -1:
			this.outer.trackInfoMessage = message;
		default:
		}
	}
}
