/*
 * Fills the Audio102262 track-info fields when a TrackInfo arrives for an item, then dismisses
 * dialog 3, refreshes the views, marks the info as showing, applies the track-info state and opens
 * dialog 2. The title and description always come from the item and shoutcast is always cleared.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio102262 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio102262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio102262.clearPendingTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        Audio102262.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio102262.applyTrackInfoState(this.audio);
        this.audio.showDialog(2);
    }
}
