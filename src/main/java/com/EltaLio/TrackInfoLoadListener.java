/*
 * Callback that fills the activity's track info when loading finishes, using the item's title and
 * description. A null TrackInfo leaves artist, album and year blank. It then closes dialog 3,
 * refreshes the shout, sets showingTrackInfo and shows dialog 2.
 */
package com.EltaLio;

final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio102268 activity;
  final AudioItem item;

  TrackInfoLoadListener(Audio102268 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.removeShout();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.removePreviousDialog();
    activity.showingTrackInfo = true;
    activity.showShout();
    activity.showDialog(2);
  }
}
