/*
 * Receives tag info for one item and fills the owner's track-info fields before showing dialog 2.
 * Title and description always come from the item; artist, album and year come from the tag info.
 */
package com.EltaLio;

/**
 * Listener for loading of a single track
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio102661 outer;
	private final AudioItem item;
	
	TrackInfoLoadListener(Audio102661 parent, AudioItem item) {
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
    	outer.updateDialog();
    	outer.trackInfoTitle = item.title;
    	
    	// A null result still shows the dialog, with artist, album and year left blank.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	}
    	else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;

    	outer.preloadAlbumPicture();
    	outer.showingTrackInfo = true;
    	outer.startPlayingAlbumArtAnimation();
    	outer.showDialog(2);
	}

}
