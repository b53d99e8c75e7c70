package com.EltaLio;

/**
 * When track info arrives, closes dialog 3 and shows dialog 2 with the details for this item.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio101571 audio101571;
    final AudioItem item;

    TrackInfoLoadedListener(Audio101571 audio101571, AudioItem item) {
        this.audio101571 = audio101571;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio101571.removeDialog(3);
        audio101571.clearTrackInfoDownloader();
        audio101571.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio101571.trackInfoArtist = info.artist;
            audio101571.trackInfoAlbum = info.album;
            audio101571.trackInfoYear = info.year;
        } else {
            audio101571.trackInfoArtist = "";
            audio101571.trackInfoAlbum = "";
            audio101571.trackInfoYear = "";
        }
        audio101571.trackInfoShoutcast = "";
        audio101571.trackInfoDescription = item.description;
        audio101571.setTrackInfoMessage();
        audio101571.showingTrackInfo = true;
        audio101571.monitorPlayingTrack();
        audio101571.showDialog(2);
    }
}
