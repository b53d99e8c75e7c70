/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EltaLio;

import android.widget.Toast;

final class Audio102178$19 implements Runnable {

  Audio102178$19(Audio102178 activity) {
    super();
    audio = activity;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio102178 audio;
}
