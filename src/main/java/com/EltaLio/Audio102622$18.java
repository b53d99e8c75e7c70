/*
 * Shows dialog 2 for one AudioItem without looked-up details: only the item's title and
 * description are set, and artist, album, year and the Shoutcast field are cleared so no values
 * from an earlier track remain.
 */
package com.EltaLio;

final class Audio102622$18 implements Runnable {
    final Audio102622 owner;
    final AudioItem item;

    Audio102622$18(Audio102622 Audio102622, AudioItem AudioItem) {
        owner = Audio102622;
        item = AudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio102622.access$5300(owner);
        Audio102622.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio102622.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
