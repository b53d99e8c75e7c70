package com.EltaLio;

import android.widget.Toast;

/**
 * Removes dialog 3 on the owner, then shows a toast saying track info could not be obtained.
 */
final class Audio102652$19 implements Runnable {
    final Audio102652 owner;
    
    Audio102652$19(Audio102652 paramAudio102652) {
        this.owner = paramAudio102652;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
