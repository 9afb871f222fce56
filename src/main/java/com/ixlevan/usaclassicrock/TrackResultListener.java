package com.ixlevan.usaclassicrock;

/**
 * Forwards HtmlLoader results for one item to the activity.
 */
final class TrackResultListener implements HtmlLoader.ResultListener
{
	final Radio99442 radio;
	final AudioItem item;
	
	TrackResultListener(Radio99442 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		// Show track info for the result
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String source, int result)
	{
		// Keep the source of a bad result
		if(result == -3 || result == -1)
		{
			// Only results -3 and -1 keep the source; other codes leave lastBadHtml unchanged.
			radio.lastBadHtml = source;
		}
	}
}
