/*
 * When track info arrives, closes dialog 3 and stops playback, then copies the item's title and
 * description, plus any artist, album and year, into the owner's track-info fields. It then resets
 * audio, updates the controls and opens dialog 2.
 */
package com.EltaLio;

final
class Audio102626$17
  implements TrackInfoListener {
  final Audio102626 owner;
  final AudioItem item;

  Audio102626$17(
    Audio102626 audio102626, AudioItem item
  ) {
    owner = audio102626;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(
    final TrackInfo trackInfo
  ) {
    owner.removeDialog(3);

    owner.stopAudio();
    owner.trackInfoTitle = item.title;

    // A null trackInfo blanks artist, album and year, so values from a previous track are not
    // kept.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetAudio();
    owner.showingTrackInfo = true;
    owner.updateControls();
    owner.showDialog(2);
  }
}
