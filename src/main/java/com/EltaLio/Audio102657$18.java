/*
 * Shows the track-info dialog for an item without metadata. After dismissing dialog 3, it sets the
 * title and description from the item, blanks artist, album, year and the shoutcast field, and
 * shows dialog 2.
 */
package com.EltaLio;

final class Audio102657$18 implements Runnable {
    final AudioItem val$item;
    final Audio102657 audio;
    
    Audio102657$18(final Audio102657 audio, final AudioItem val$item) {
        this.audio = audio;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfo();
        this.audio.cancelSleepTimer();
        this.audio.trackInfoTitle = this.val$item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.val$item.description;
        this.audio.loadScoreboardScoreUpdateScoreScraper();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
