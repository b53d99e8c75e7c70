/*
 * Handles a track-info lookup for one item. It removes dialog 3 and fills Audio102665's track-info
 * fields: title and description come from the item, and artist, album and year come from info or
 * are empty when info is null. It then sets showingTrackInfo and opens dialog 2.
 */
package com.EltaLio;

final class Audio102665$17 implements TrackInfoCallback {
    final Audio102665 outer;
    final AudioItem item;

    Audio102665$17(Audio102665 source, AudioItem item) {
        this.outer = source;
        this.item = item;
    }

    @Override // com.EltaLio.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio102665.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio102665.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio102665.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
