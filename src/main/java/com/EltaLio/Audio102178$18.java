/*
 * Shows track info for one AudioItem using only its title and description, after closing dialog 3
 * and stopping the refresh spinner.
 */
package com.EltaLio;

final class Audio102178$18 implements Runnable {

  Audio102178$18(Audio102178 activity, AudioItem audioitem) {
    super();
    audio = activity;
    item = audioitem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopRefreshSpinner();
    audio.refreshTrackList();
    audio.trackInfoTitle = item.title;
    // Fields the item cannot supply are set to empty strings.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDisplay();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio102178 audio;
  final AudioItem item;
}
