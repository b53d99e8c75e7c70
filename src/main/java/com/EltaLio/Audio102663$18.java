/*
 * Shows the track-info dialog for one AudioItem with only its title and description: it closes
 * dialog 3, resets and prepares the fields, blanks artist, album, year and Shoutcast text, updates
 * the views and opens dialog 2.
 */
package com.EltaLio;

final class Audio102663$18 implements Runnable {
    final Audio102663 audio;
    final AudioItem item;

    @Override
    public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.prepareTrackInfo();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

    Audio102663$18(Audio102663 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;
    }
}
