/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be got, using
 * the outer object as context.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {

    final Audio102650 outer;

    TrackInfoErrorTask(Audio102650 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
