package com.EltaLio;

final class TrackInfoFallbackTask implements Runnable {
    final Audio102623 audio;
    private final AudioItem item; 
    TrackInfoFallbackTask(Audio102623 audio, AudioItem item) {
        super();
        this.audio = audio;
		this.item = item;
    }
    @Override
    public final void run() {
        // Shows the same dialog as TrackInfoResultListener when there is no track info, with every
        // field blank except title and description.
        audio.removeDialog(3);
        audio.visitLyricsWikiPending();
        audio.adjustVolumeWithDialog();
        audio.trackInfoTitle = item.title; 
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.changeTrackInfoAlbumArtBitmap();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
