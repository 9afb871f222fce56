package com.ixlevan.usaclassicrock;

final class Radio99426$15 implements StreamMetadataTask.LoadListener
{
	final /* synthetic */ Radio99426 outer;
	final /* synthetic */ AudioItem item;    
	
	Radio99426$15 (Radio99426 context, AudioItem paramAudio)
	{
		this.outer = context;
		this.item = paramAudio;
	}

	@Override
	public final void onResult(TrackInfo2 info)
	{
		// Shows the metadata against the item that was captured when the task started.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 mark the item's URL as giving no status page, so it is not fetched
		// again; any other code leaves lastMetadataHtml unchanged.
		if (code == -3 || code == -1)
		{
			outer.lastMetadataHtml = item.uri;
		}
	}
}
