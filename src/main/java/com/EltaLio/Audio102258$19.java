/*
 * Dismisses the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102258$19 implements Runnable {
    final Audio102258 owner;
    
    Audio102258$19(Audio102258 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
