/*
 * Closes dialog 3 on the Audio102282 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102282$19 implements Runnable {
	final Audio102282 audio;

	Audio102282$19(final Audio102282 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
