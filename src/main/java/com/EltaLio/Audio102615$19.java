/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102615$19 implements Runnable {
	final Audio102615 audio;

	Audio102615$19(Audio102615 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
