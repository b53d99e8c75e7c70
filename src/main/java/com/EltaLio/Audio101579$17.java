/*
 * Shows track info for one AudioItem once a lookup answers: it removes dialog 3, calls
 * access$5300, fills the outer object's trackInfo fields from the item and the result, and shows
 * dialog 2 last, after every field is set.
 */
package com.EltaLio;

final class Audio101579$17 implements TrackInfoListener
{
    final Audio101579 outer;
    final AudioItem item;

    Audio101579$17(final Audio101579 audio101579, final AudioItem audioItem) {
        super();
        this.outer = audio101579;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio101579.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result gives empty strings for artist, album and year, not nulls.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not a result arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio101579.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio101579.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
