/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with the
 * unable_to_get_track_info text.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102644$19 implements Runnable
{
    final Audio102644 audio;

    Audio102644$19(Audio102644 audio102644)
    {
        audio = audio102644;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
