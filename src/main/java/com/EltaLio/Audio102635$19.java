/*
 * Runnable that closes dialog 3 and reports that track info is unavailable.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102635$19 implements Runnable
{
	final Audio102635 this$0;

	Audio102635$19(final Audio102635 audio)
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
