/*
 * Fills the owner's track-info fields for one AudioItem once track details arrive, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item, while artist,
 * album and year come from trackInfo, or become empty strings when it is null so values from an
 * earlier track never remain.
 */
package com.EltaLio;

final class Audio102622$17 implements TrackInfoListener {
    final Audio102622 owner;
    final AudioItem item;

    Audio102622$17(Audio102622 Audio102622, AudioItem AudioItem) {
        owner = Audio102622;
        item = AudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio102622.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = ""; // reset
        owner.trackInfoDescription = item.description;
        Audio102622.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio102622.access$5500(owner);
        owner.showDialog(2);
    }
}
