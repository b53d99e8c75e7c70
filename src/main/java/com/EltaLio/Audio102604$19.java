/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the activity as context.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102604$19
        implements Runnable {

    Audio102604$19
            (Audio102604 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio102604 audio;
}
