/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102651$19 implements Runnable {
	final Audio102651 audio;

	Audio102651$19(final Audio102651 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
