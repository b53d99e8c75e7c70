/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102649$19 implements Runnable {
	final Audio102649 outer;

	Audio102649$19(Audio102649 parent_) {
		outer = parent_;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
