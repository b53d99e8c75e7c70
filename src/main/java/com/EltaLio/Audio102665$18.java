/*
 * Runnable that fills the track-info fields with only the item's title and description, leaving
 * artist, album, year and shoutcast empty. It then opens dialog 2. Unlike Audio102665$17, it calls
 * access$5500 before filling the fields, not after access$5100.
 */
package com.EltaLio;

final class Audio102665$18 implements Runnable {
    final Audio102665 outer;
    final AudioItem item;

    Audio102665$18(Audio102665 source, AudioItem item) {
        this.outer = source;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Audio102665.access$5300(this.outer);
        Audio102665.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio102665.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
