/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio101571 activity;

    TrackInfoFailedRunnable(Audio101571 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
