package com.EltaLio;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audio102629$19 implements Runnable {
  final Audio102629 this$0;

  Audio102629$19(Audio102629 audio102629) {
    this$0 = audio102629;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay on screen
    // behind the message.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
