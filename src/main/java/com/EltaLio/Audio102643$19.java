/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102643$19 implements Runnable {
   final Audio102643 outer;

   Audio102643$19(Audio102643 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
