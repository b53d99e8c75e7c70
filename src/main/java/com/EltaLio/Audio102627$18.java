/*
 * Shows the track-info dialog for an item with only its title and description, after clearing the
 * wait dialog, pending task and request; artist, album, year and the Shoutcast field stay empty.
 */
package com.EltaLio;

final class Audio102627$18 implements Runnable {
    final Audio102627 outer;
    final AudioItem item;

    Audio102627$18(Audio102627 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
