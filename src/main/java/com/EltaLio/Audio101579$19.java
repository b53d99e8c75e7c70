/*
 * Removes dialog 3 of the outer object and shows the unable_to_get_track_info message as a toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio101579$19 implements java.lang.Runnable
{
    final Audio101579 outer;

    Audio101579$19(final Audio101579 audio101579) {
        super();
        this.outer = audio101579;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
