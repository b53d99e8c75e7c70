/*
 * Closes the loading track info dialog and shows the unable_to_get_track_info string as a long
 * toast over the parent.
 */
package com.EltaLio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	TrackInfoErrorRunnable(final Audio102646 parent) {
		this.parent = parent;
	}
	
	private final Audio102646 parent;
	
	@Override
	public final void run() {
		parent.removeDialog(3); // loading track info dialog
		final int msg = R.string.unable_to_get_track_info;
		final int duration = Toast.LENGTH_LONG;
		Toast.makeText(parent, msg, duration).show();
	} // END run()
	
} // END TrackInfoErrorRunnable class
