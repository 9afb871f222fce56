/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99429$18
      implements Runnable
  {

    final Radio99429 owner;

    Radio99429$18(Radio99429 radio99429) {
        owner = radio99429;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
