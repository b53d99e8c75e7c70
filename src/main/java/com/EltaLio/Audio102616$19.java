/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102616$19
implements Runnable
{
    final Audio102616 audio;

    Audio102616$19(Audio102616 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
