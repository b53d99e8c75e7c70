/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio102647 audio;

	TrackInfoUnavailable(Audio102647 audio) {
		this.audio = audio;
	}

	/* Runnable */

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		 Toast.LENGTH_LONG).show();
	}

}
