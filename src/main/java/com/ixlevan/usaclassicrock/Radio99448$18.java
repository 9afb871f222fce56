package com.ixlevan.usaclassicrock;

import android.widget.Toast;

final class Radio99448$18
implements Runnable
{
  final Radio99448 this$0;

  Radio99448$18(Radio99448 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Length 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
