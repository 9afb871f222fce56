/*
 * Receives the outcome of an HtmlLoader request for one audio item on behalf of a Radio99427
 * activity. A result is passed with the item to Radio99427.access$3100. On error codes -3 and -1
 * the page HTML is kept in lastBadHtml, and other error codes are ignored.
 */
package com.ixlevan.usaclassicrock;

final class Radio99427$15 implements HtmlLoader.ResultListener
{
    final Radio99427 activity;
    final AudioItem item;

    Radio99427$15(Radio99427 radio99427, AudioItem audioitem)
    {
        activity = radio99427;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult pageResult)
    {
        Radio99427.access$3100(activity, item, pageResult);
    }

    @Override
    public final void onError(String pageHtml, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = pageHtml;
    }
}
