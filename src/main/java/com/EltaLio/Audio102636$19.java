/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102636$19
   implements Runnable {
   final Audio102636 this$0;
   Audio102636$19(final Audio102636 audio102636) {
      this.this$0 = audio102636;
   }
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
