/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102648ToastRunnable implements Runnable {
	final Audio102648 owner;
	
	Audio102648ToastRunnable(Audio102648 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
