/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102254$19 implements Runnable {
	final com.EltaLio.Audio102254 this$0;

	Audio102254$19(com.EltaLio.Audio102254 audio102254) {
		this$0 = audio102254;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
