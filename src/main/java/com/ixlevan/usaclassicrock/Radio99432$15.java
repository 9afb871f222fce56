package com.ixlevan.usaclassicrock;

final class Radio99432$15
    implements StreamMetadataTask.LoadListener
{

    final Radio99432 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 mark the item's url as bad; all other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = val$item.uri;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    Radio99432$15(Radio99432 radio99432, AudioItem audioitem)
    {
        this$0 = radio99432;
        val$item = audioitem;
    }
}
