/*
 * Drops dialog 3 and shows a long toast saying track info could not be obtained (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102278$19
implements Runnable
{
    final Audio102278 audio;
    
    Audio102278$19(final Audio102278 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
