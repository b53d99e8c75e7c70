/*
 * Shows track info for an item from its own title and description alone: it dismisses dialog 3,
 * clears the pending request, applies the track-info state, blanks the artist, album, year and
 * shoutcast fields, refreshes the views and opens dialog 2.
 */
package com.EltaLio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio102262 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio102262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio102262.clearPendingTrackInfo(this.audio);
        // Here the state is applied before the fields are filled, while TrackInfoLoadedListener
        // applies it after refreshing the views.
        Audio102262.applyTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio102262.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
