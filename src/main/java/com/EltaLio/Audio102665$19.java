/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102665$19 implements Runnable {
    final Audio102665 outer;

    Audio102665$19(Audio102665 source) {
        this.outer = source;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
