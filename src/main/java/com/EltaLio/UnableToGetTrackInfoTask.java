/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.EltaLio;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
  final Audio102268 activity;

  UnableToGetTrackInfoTask(Audio102268 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
