/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102633$19 implements Runnable {
	final Audio102633 this$0;

	Audio102633$19(Audio102633 audio) {
		this$0 = audio;
	}

	@Override public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
