/*
 * Runnable that shows track info built only from an AudioItem's title and description, with the
 * other fields blank, in place of dialog 3.
 */
package com.EltaLio;

final class Audio102648ShowInfoRunnable implements Runnable {
	final Audio102648 owner;
	final AudioItem item;
	
	Audio102648ShowInfoRunnable(Audio102648 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Pushes the fields just set into the views before dialog 2 is shown.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
