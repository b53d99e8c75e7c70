/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102622$19 implements Runnable {
    final Audio102622 owner;

    Audio102622$19(Audio102622 Audio102622) {
        owner = Audio102622;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
