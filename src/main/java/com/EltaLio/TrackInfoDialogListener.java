/*
 * Callback that fills the track-info fields from a lookup result for its item, then swaps dialog 3
 * for dialog 2.
 */
package com.EltaLio;

final class TrackInfoDialogListener implements TrackInfoListener {
    // Fields
    final AudioItem item;
    final Audio102637 audio;

    // Constructor
    TrackInfoDialogListener(Audio102637 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Public
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // We've finished getting track information
        audio.removeDialog(3);
        audio.cancelSearchProgressBar();

        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so no earlier track's values remain; the
        // title and description always come from the item, and the shoutcast field is always
        // blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.startMetatracktSearchProgressBar();
        audio.showDialog(2);
    }
}
