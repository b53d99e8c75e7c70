/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102642$19
    implements Runnable
{

  final Audio102642 outer;

  Audio102642$19(Audio102642 audio1)
  {
    outer = audio1;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
