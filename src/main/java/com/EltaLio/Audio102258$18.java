/*
 * Opens dialog 2 for one captured track without any fetched info. It dismisses dialog 3 and clears
 * the pending task and item. Title and description come from the track, and the other fields are
 * left blank.
 */
package com.EltaLio;

final class Audio102258$18 implements Runnable {
    final Audio102258 owner;
    final AudioItem track;
    
    Audio102258$18(Audio102258 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        // Resets the scroll position so the details start at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
