/*
 * Closes dialog 3 on Audio102611 and shows a long toast saying that track info is unavailable; it
 * touches the UI, so it must run on the main thread.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102611ErrorRunnable implements Runnable {
	final Audio102611 audio;
	Audio102611ErrorRunnable(Audio102611 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		final Toast toast
		= Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
