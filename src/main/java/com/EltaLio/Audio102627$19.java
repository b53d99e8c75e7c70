/*
 * Closes the wait dialog (id 3) and shows a long toast saying the track info could not be
 * obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102627$19 implements Runnable {
    final Audio102627 outer;

    Audio102627$19(final Audio102627   outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
