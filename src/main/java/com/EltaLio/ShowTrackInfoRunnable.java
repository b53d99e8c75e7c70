package com.EltaLio;

/**
 * Shows dialog 2 using only the item's own title and description, clearing fields a previous
 * lookup might have set.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio101571 audio101571;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio101571 audio101571, AudioItem item) {
        this.audio101571 = audio101571;
        this.item = item;
    }

    @Override
    public final void run() {
        audio101571.removeDialog(3);
        audio101571.clearTrackInfoDownloader();
        audio101571.monitorPlayingTrack();
        audio101571.trackInfoTitle = item.title;
        audio101571.trackInfoArtist = "";
        audio101571.trackInfoAlbum = "";
        audio101571.trackInfoYear = "";
        audio101571.trackInfoShoutcast = "";
        audio101571.trackInfoDescription = item.description;
        audio101571.setTrackInfoMessage();
        audio101571.showingTrackInfo = true;
        audio101571.showDialog(2);
    }
}
