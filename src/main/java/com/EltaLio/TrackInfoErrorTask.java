/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio102621 owner;

    TrackInfoErrorTask(final Audio102621 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
