/*
 * Fills the Audio102604 track-info fields for one item, then removes dialog 3 and shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from trackInfo, or
 * are set to empty strings when it is null. The shoutcast field is always cleared.
 */
package com.EltaLio;

final class Audio102604$17
        implements TrackInfoListener {

    Audio102604$17
            (Audio102604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio102604.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102604.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio102604.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio102604 audio;
    final AudioItem item;
}
