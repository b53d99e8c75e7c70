/*
 * Runs on the owner to show dialog 2 for one item with only its title and description, clearing
 * artist, album, year and stream fields, the scroll position, the pending task and the pending
 * item, after first removing dialog 3.
 */
package com.EltaLio;

final class Audio102613$18 implements Runnable {
    final Audio102613 owner;
    final AudioItem item;

    Audio102613$18(Audio102613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
