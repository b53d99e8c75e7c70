/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102659$19
        implements Runnable {

    final Audio102659 owner;

    Audio102659$19(Audio102659 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
