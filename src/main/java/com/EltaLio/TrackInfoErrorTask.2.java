package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio102623 audio;

    TrackInfoErrorTask(Audio102623 lAudio102623) {
        audio = lAudio102623;
    }
    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast instead of opening the info
        // dialog.
        audio.removeDialog(3);
        Toast.makeText(
                audio, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
