/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102610$19 implements Runnable {
  final Audio102610 outer;


        Audio102610$19(Audio102610 activity) {
                this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // The 1 passed to makeText is the value of Toast.LENGTH_LONG.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
        }
}
