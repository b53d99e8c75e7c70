/*
 * Fills the activity's track-info fields when a TrackInfo arrives for an item, then shows them. It
 * drops dialog 3 and clears old values first. Title and description come from the item, and
 * artist, album and year from the result, or empty strings when it is null. The shoutcast field is
 * always blanked, the views refresh before the flag is set, and dialog 2 opens last.
 */
package com.EltaLio;

final class Audio102278$17
implements TrackInfoCallback
{
    final Audio102278 audio;
    final AudioItem item;
    
    Audio102278$17(final Audio102278 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfo();
        this.audio.showDialog(2);
    }
}
