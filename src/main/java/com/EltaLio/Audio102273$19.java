/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102273$19 implements Runnable
{

    final Audio102273 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio102273$19(final Audio102273 this$0)
    {
        this.this$0 = this$0;
    }
}
