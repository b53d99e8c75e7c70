/*
 * Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102657$19 implements Runnable {
    final Audio102657 audio;
    
    Audio102657$19(final Audio102657 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
