/*
 * Result listener bound to one Radio99429 and one AudioItem: a result is passed with both to
 * access$3100, and for error codes -3 and -1 the error text goes to lastBadHtml.
 */
package com.ixlevan.usaclassicrock;

final class Radio99429$15
      implements HtmlLoader.ResultListener
  {

    final Radio99429 owner;
    final AudioItem item;

    Radio99429$15(Radio99429 radio99429, AudioItem audioitem)
    {
        owner = radio99429;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio99429.access$3100(owner, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
  }
