/*
 * Fills the activity's track-info fields from a TrackInfo result for one AudioItem and blanks
 * artist, album and year when the result is null. It then closes dialog 3, refreshes the list and
 * shows dialog 2.
 */
package com.EltaLio;

final class Audio102178$17 implements TrackInfoListener {

  Audio102178$17(Audio102178 activity, AudioItem audioitem) {
    audio = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.stopRefreshSpinner();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The Shoutcast field is cleared in both cases.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDisplay();
    audio.showingTrackInfo = true;
    audio.refreshTrackList();
    audio.showDialog(2);
  }

  final Audio102178 audio;
  final AudioItem item;
}
