/*
 * Handles a track-info result for one AudioItem: it closes dialog 3 and resets the fields, takes
 * title and description from the item, takes artist, album and year from the result or uses empty
 * strings when the result is null, then refreshes the views, prepares the info and opens dialog 2.
 */
package com.EltaLio;

final class Audio102663$17 implements TrackInfoListener {
    final Audio102663 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfo();
    audio.showDialog(2);

    }
    Audio102663$17(Audio102663 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;

    }
}
