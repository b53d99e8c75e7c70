/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102625$19 implements Runnable {

    final Audio102625 this$0;

    Audio102625$19(Audio102625 audio102625) {
        this$0 = audio102625;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
