/*
 * Relays an HTML lookup's callbacks for one audio item to a Radio99423, storing the message only
 * for error codes -3 and -1.
 */
package com.ixlevan.usaclassicrock;

final class Radio99423$15 implements HtmlLoader.ResultListener
{
	Radio99423$15(final Radio99423 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackResult result)
	{
		// The item given at construction ties this result to its track.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatusMessage(final String msg, final int errorCode)
	{
		// Keep the message of a failed lookup.
		if(       errorCode == -3
		   	   || errorCode == -1
			 )
		{
			radio.lastBadHtml = msg;
		}
	}
	
	private final Radio99423 radio;
	private final AudioItem item;
}
