package com.EltaLio;

final class Audio102613$17 implements TrackInfoListener {
    final Audio102613 owner;
    final AudioItem item;

    Audio102613$17(Audio102613 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Track fields take values from trackInfo when present. When it is null, artist, album and
        // genre become empty strings rather than keeping the previous track's values.
        owner.removeDialog(3);
        Audio102613.access$5300(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // Artwork is always cleared here, whether or not trackInfo was supplied.
        owner.artworkUrl = "";
        owner.trackDescription = item.description;
        Audio102613.access$5100(owner);
        owner.autoHidePlayPauseOnStart = true;
        Audio102613.access$5500(owner);
        owner.showDialog(2);
    }
}
