/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio101569$19 implements Runnable {

   final Audio101569 outer;

   Audio101569$19(Audio101569 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
