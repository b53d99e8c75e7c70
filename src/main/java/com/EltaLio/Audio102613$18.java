package com.EltaLio;

final class Audio102613$18 implements Runnable {
    final Audio102613 owner;
    final AudioItem item;

    Audio102613$18(Audio102613 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio102613.access$5300(owner);
        Audio102613.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.artworkUrl = "";
        owner.trackDescription = item.description;
        Audio102613.access$5100(owner);
        owner.autoHidePlayPauseOnStart = true;
        owner.showDialog(2);
    }
}
