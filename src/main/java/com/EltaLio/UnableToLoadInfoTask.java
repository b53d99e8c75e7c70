/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class UnableToLoadInfoTask implements Runnable {
    // Fields
    final Audio102637 audio;

    // Constructor
    UnableToLoadInfoTask(Audio102637 audio) {
        this.audio = audio;
    }

    // Public
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
