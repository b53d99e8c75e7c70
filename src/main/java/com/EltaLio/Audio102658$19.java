/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102658$19 implements Runnable {
	final Audio102658 outer;

	Audio102658$19(final Audio102658 activity) {
		super();
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
