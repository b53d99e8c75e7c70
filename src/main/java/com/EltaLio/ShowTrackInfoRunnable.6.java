/*
 * Replaces the loading dialog with the track info dialog, filling the parent's track info fields
 * from the item's title and description and leaving artist, album, year and Shoutcast empty.
 */
package com.EltaLio;

final class ShowTrackInfoRunnable implements Runnable {
	
	ShowTrackInfoRunnable(final Audio102646 parent, final AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	private final Audio102646 parent;
	
	private final AudioItem item;
	
	@Override
	public final void run() {
		parent.removeDialog(3); // loading track info dialog
		parent.clearTrackInfo();
		parent.prepareTrackInfoDialog();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.refreshTrackInfoViews();
		parent.showingTrackInfo = true;
		parent.showDialog(2); // current track info dialog
	} // END run()
	
} // END ShowTrackInfoRunnable class
