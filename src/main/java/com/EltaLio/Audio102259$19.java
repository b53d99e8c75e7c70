package com.EltaLio;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio102259$19 implements Runnable {
	final Audio102259 activity;

	Audio102259$19(Audio102259 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed here; the progress dialog and the track info fields are left
		// untouched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
