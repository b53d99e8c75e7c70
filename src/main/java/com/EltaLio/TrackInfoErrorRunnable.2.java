/*
 * Reports a failed track-info lookup by closing the owner's waiting dialog 3 and showing a long
 * toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    // Fields
    final Audio102638 owner;

    // Constructor
    TrackInfoErrorRunnable(Audio102638 adapter) {
        this.owner = adapter;
    }

    // Methods

    @Override
    public final void run() {
        owner.removeDialog(3); // waiting-for-track-info dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
