/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102190$19 implements Runnable {

    final Audio102190 owner;

    Audio102190$19(Audio102190 audio102190)
    {
        owner = audio102190;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
