/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. Unlike the TrackInfoCallback path, prepareTrackInfo runs right after
 * clearing, before the fields are filled.
 */
package com.EltaLio;

final class Audio102278$18
implements Runnable
{
    final Audio102278 audio;
    final AudioItem item;
    
    Audio102278$18(final Audio102278 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
