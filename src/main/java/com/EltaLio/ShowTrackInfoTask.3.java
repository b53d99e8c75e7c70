/*
 * Runnable that fills the track-info fields from the item's own title and description, then swaps
 * dialog 3 for dialog 2.
 */
package com.EltaLio;

final class ShowTrackInfoTask implements Runnable {
    // Fields
    final AudioItem item;
    final Audio102637 audio;

    // Constructor
    ShowTrackInfoTask(Audio102637 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Public
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelSearchProgressBar();
        audio.startMetatracktSearchProgressBar();
        audio.trackInfoTitle = item.title;
        // Fields the item cannot supply are reset to empty strings before setTrackInfoLabels,
        // which replaces any earlier track's values.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
