/*
 * Runnable that, when run, removes dialog 3 from its Radio99433 owner and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99433ErrorTask implements Runnable
{
  private final Radio99433 owner;

  Radio99433ErrorTask(final Radio99433 owner)
  {
    this.owner = owner;

  } // end of Radio99433ErrorTask()


  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

} // end of Radio99433ErrorTask
