/*
 * A runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102284$19
    implements Runnable
{

    final Audio102284 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio102284$19(Audio102284 audio102284)
    {
        this$0 = audio102284;
    }
}
