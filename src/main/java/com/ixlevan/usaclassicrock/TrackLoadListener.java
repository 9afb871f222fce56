/*
 * Listener for an HTML track lookup that passes each result to the radio's showTrackInfo.
 */
package com.ixlevan.usaclassicrock;

final class TrackLoadListener implements HtmlLoader.ResultListener
{
	final Radio99435 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio99435 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
				
	@Override
	public final void onResult(TrackResult result)
	{
		radio.showTrackInfo(item, result);
	}
				
	@Override
	public final void onError(String error, int errorCode)
	{
		// Only error codes -3 and -1 keep the error text in lastBadHtml; other errors are ignored.
		if(errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = error;
	}
}
