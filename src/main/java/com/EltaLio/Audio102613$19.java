/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102613$19 implements Runnable {
    final Audio102613 owner;

    Audio102613$19(Audio102613 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
