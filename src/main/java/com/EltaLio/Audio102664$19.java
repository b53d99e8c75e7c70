/*
 * Dismisses dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102664$19
    implements Runnable
{
    final Audio102664 outer;
    
    Audio102664$19(Audio102664 activity)
    {
        outer = activity;
    }

    // ***** Methods from Interfaces *****
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
