package com.EltaLio;

/**
 * Fills the parent's track info fields for one item and swaps the loading dialog (3) for the track
 * info dialog (2).
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	
	TrackInfoLoadedListener(final Audio102646 parent, final AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	private final Audio102646 parent;
	
	private final AudioItem item;

	@Override
	public void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// The loading dialog is removed before the info dialog is shown, so only one of them is on
		// screen.
		parent.removeDialog(3); // loading track info dialog
		parent.clearTrackInfo();
		parent.trackInfoTitle = item.title;
		if ( trackInfo != null ) { // show track info
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
			parent.trackInfoShoutcast = "";
		} // track info loaded
		else { // unknown track info
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
			parent.trackInfoShoutcast = "";
		}
		parent.trackInfoDescription = item.description;
		parent.refreshTrackInfoViews();
		parent.showingTrackInfo = true;
		parent.prepareTrackInfoDialog();
		parent.showDialog(2); // current track info dialog
	} // END onTrackInfoLoaded()
	
} // END TrackInfoLoadedListener class
