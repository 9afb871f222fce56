/*
 * Runnable that removes dialog 3 on the owning Radio99422 and shows a long toast using the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  final Radio99422 owner;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  TrackInfoFailureTask(Radio99422 owner) {
    super();
    this.owner = owner;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public final void run() {
    owner.removeDialog(3);
    // The owner is the Context for the toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
