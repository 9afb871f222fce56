package com.ixlevan.usaclassicrock;

/**
 * Page-load callback bound to one audio item.
 */
final class Radio99427$15 implements HtmlLoader.ResultListener
{
    final Radio99427 this$0;
    final AudioItem val$audioItem;

    Radio99427$15(Radio99427 radio99427, AudioItem audioitem)
    {
        this$0 = radio99427;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult pageResult)
    {
        Radio99427.access$3100(this$0, val$audioItem, pageResult);
    }

    @Override
    public final void onError(String pageHtml, int errorCode)
    {
        // Only error codes -3 and -1 record the page HTML. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = pageHtml;
    }
}
