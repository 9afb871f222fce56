package com.ixlevan.usaclassicrock;

final class Radio99432$15
    implements StreamMetadataTask.LoadListener
{

    final Radio99432 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 mark the item's url as bad; all other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = item.uri;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    Radio99432$15(Radio99432 radio99432, AudioItem audioitem)
    {
        activity = radio99432;
        item = audioitem;
    }
}
