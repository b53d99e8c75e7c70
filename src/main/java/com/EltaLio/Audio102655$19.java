/*
 * Closes the pending track-info dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102655$19 implements Runnable
{
	final Audio102655 outer;

	Audio102655$19(Audio102655 audio102655)
	{
		super();
		outer = audio102655;
	}

	@Override
	public final void run()
	{
		// Dialog 3: getting track info
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
