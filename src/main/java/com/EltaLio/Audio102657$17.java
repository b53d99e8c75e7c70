/*
 * Shows the track-info dialog once metadata for an item arrives. It dismisses dialog 3, fills the
 * track-info fields from the item and the metadata, cancels the sleep timer, and then shows dialog
 * 2.
 */
package com.EltaLio;

final class Audio102657$17 implements TrackMetadataListener {
    final Audio102657 audio;
    final AudioItem val$item;
    
    Audio102657$17(final Audio102657 audio, final AudioItem val$item) {
        this.audio = audio;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfo();
        this.audio.trackInfoTitle = this.val$item.title;
        // A null metadata result still shows the dialog, with artist, album and year left blank.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.loadScoreboardScoreUpdateScoreScraper();
        this.audio.showingTrackInfo = true;
        this.audio.cancelSleepTimer();
        this.audio.showDialog(2);
    }
}
