/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; Toast calls need
 * a thread with a Looper.
 */
package com.EltaLio;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {
		Audio102653 owner;
		TrackInfoErrorRunnable(Audio102653 owner) {
			this.owner = owner;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
