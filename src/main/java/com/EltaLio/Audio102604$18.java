/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, clearing artist,
 * album, year and shoutcast. Unlike the TrackInfoListener in Audio102604$17, it calls access$5500
 * before setting the fields and consults no track info.
 */
package com.EltaLio;

final class Audio102604$18
        implements Runnable {

    Audio102604$18
            (Audio102604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio102604.access$5300(audio);
        Audio102604.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102604.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio102604 audio;
    final AudioItem item;
}
