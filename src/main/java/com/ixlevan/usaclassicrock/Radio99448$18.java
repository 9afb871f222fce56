/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99448$18
implements Runnable
{
  final Radio99448 activity;

  Radio99448$18(Radio99448 radio)
  {
    this.activity = radio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
