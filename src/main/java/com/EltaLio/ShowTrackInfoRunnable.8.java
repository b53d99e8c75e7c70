/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then replaces dialog 3 with dialog 2 and starts the album-art animation, for
 * items whose tags were never loaded.
 */
package com.EltaLio;

/**
 * Shows the track info dialog for an item without loaded tag info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio102661 outer;
	private final AudioItem item;
	ShowTrackInfoRunnable(Audio102661 parent, AudioItem item) {
		this.outer = parent;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
    	outer.updateDialog();
    	outer.startPlayingAlbumArtAnimation();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = ""; 
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = ""; 
    	outer.trackInfoDescription = item.description;
    	outer.preloadAlbumPicture();
    	outer.showingTrackInfo = true;
    	
		outer.showDialog(2);
	}
}
