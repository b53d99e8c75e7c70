/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102663$19 implements Runnable {
    final Audio102663 audio;

    @Override
    public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio102663$19(Audio102663 paramAudio) {
        audio = paramAudio;
    }
}
