/*
 * Removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102275$19 implements Runnable {
	final Audio102275 this$0;

	Audio102275$19(Audio102275 audio102275) {
		this$0 = audio102275;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
