/*
 * Once track info arrives, it removes dialog 3, clears the pending task, fills the Audio102623
 * track-info fields from the item and the result, and then shows dialog 2 with the scroll position
 * reset.
 */
package com.EltaLio;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio102623 audio;
    private final AudioItem item; 
    TrackInfoResultListener(Audio102623 audio, AudioItem item) {
        super();
        this.audio = audio;
		this.item = item;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    audio.removeDialog(3);
		audio.infoTask = null;
		
        audio.trackInfoTitle = item.title;
        
        if ( (trackInfo != null)  ) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year; 
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = ""; 
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
	}
}
