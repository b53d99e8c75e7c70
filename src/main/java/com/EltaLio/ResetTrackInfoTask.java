/*
 * Runnable that resets the activity's track info to the item's title and description, with blank
 * artist, album, year and shoutcast fields. It re-shows the shout and replaces dialog 3 with
 * dialog 2.
 */
package com.EltaLio;

final class ResetTrackInfoTask implements Runnable {
  final Audio102268 activity;
  final AudioItem item;

  ResetTrackInfoTask(Audio102268 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.removeShout();
    activity.showShout();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.removePreviousDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
