/*
 * Handles a track-info result by removing dialog 3, setting the owner's track-info fields from the
 * item and the result, then showing dialog 2.
 */
package com.EltaLio;

final class Audio102654$17
	implements TrackInfoListener {
	
	final Audio102654 owner;
	final AudioItem item;
	
	Audio102654$17(final Audio102654 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		Audio102654.access$5300(owner);
		owner.trackInfoTitle = item.title;
		
		// A null result still shows the dialog; artist, album and year are set to empty so values
		// from an earlier track are not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102654.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio102654.access$5500(owner);
		owner.showDialog(2);
	}
}
