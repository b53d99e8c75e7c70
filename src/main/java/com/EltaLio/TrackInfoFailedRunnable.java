package com.EltaLio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be loaded.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio101571 audio101571;

    TrackInfoFailedRunnable(Audio101571 audio101571) {
        this.audio101571 = audio101571;
    }

    @Override
    public final void run() {
        audio101571.removeDialog(3);
        Toast.makeText(audio101571, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
