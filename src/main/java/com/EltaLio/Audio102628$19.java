/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102628$19
  implements Runnable
{
  final Audio102628 this$0;
  
  Audio102628$19(Audio102628 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
