/*
 * Dismisses dialog 3 on the Audio102262 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio102262 audio;

    TrackInfoErrorRunnable(Audio102262 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
