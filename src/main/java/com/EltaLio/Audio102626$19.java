/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * owner's track-info fields unchanged.
 */
package com.EltaLio;

import android.widget.Toast;

final
class Audio102626$19
  implements Runnable {
	final Audio102626 owner;

  Audio102626$19(Audio102626 audio102626) {
    owner = audio102626;
	}

	@Override
	public final void run() {
    owner.removeDialog(3);

    Toast.makeText(
      owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
