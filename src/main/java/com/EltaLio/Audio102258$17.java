/*
 * Listener that runs once track info arrives, or arrives as null. It dismisses dialog 3 and clears
 * the owner's metadata task and pending item. It then fills the owner's track-info fields from the
 * captured track and the info, and opens dialog 2.
 */
package com.EltaLio;

final class Audio102258$17 implements TrackInfoListener {
    final Audio102258 owner;
    final AudioItem track;
    
    Audio102258$17(Audio102258 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.track.title;
        // Null info blanks artist, album and year, so values left over from an earlier track are
        // not shown.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        // The detail fields must be set before showing the dialog that
        // reads them.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoShowing = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
