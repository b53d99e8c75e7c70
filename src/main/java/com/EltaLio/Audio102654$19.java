/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102654$19
	implements Runnable {
	
	final Audio102654 owner;
	
	Audio102654$19(final Audio102654 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
