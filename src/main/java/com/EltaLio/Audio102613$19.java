package com.EltaLio;

import android.widget.Toast;

final class Audio102613$19 implements Runnable {
    final Audio102613 owner;

    Audio102613$19(Audio102613 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG, so the message is shown for the long duration.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
