package com.EltaLio;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be loaded.
 */
final class UnableToLoadTrackInfoRunnable implements Runnable {
	final Audio102661 outer;
	
	UnableToLoadTrackInfoRunnable(Audio102661 parent) {
		this.outer = parent;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
