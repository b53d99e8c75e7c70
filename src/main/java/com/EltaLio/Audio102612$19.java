/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102612$19 implements Runnable {
	Audio102612$19(final Audio102612 instance) {
		owner = instance;
	}
	
	private final Audio102612 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
