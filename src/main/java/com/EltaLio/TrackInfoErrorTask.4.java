/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio102631 owner;
    TrackInfoErrorTask(final Audio102631 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
