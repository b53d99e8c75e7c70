/*
 * Shows track info for one AudioItem without a lookup result: it removes dialog 3, takes title and
 * description from the item, clears the other fields and shows dialog 2. Unlike Audio101579$17, it
 * calls access$5500 before setting the fields.
 */
package com.EltaLio;

final class Audio101579$18 implements java.lang.Runnable
{
    final Audio101579 outer;
    final AudioItem item;

    Audio101579$18(final Audio101579 audio101579, final AudioItem audioItem) {
        super();
        this.outer = audio101579;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio101579.access$5300(this.outer);
        Audio101579.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio101579.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
