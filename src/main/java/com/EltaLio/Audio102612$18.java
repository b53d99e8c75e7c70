/*
 * Shows track info built from the AudioItem alone, with artist, album, year and shoutcast left
 * blank, after clearing dialog 3, the player and the status dialog.
 */
package com.EltaLio;

final class Audio102612$18 implements Runnable {
	Audio102612$18(final Audio102612 instance, final AudioItem item) {
		owner = instance;
		this.item = item;
	}
	
	private final Audio102612 owner;
	private final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closePlayer();
		owner.dismissStatusDialog();		
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";	
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The fields are filled before updateTrackInfo and showDialog(2), so the dialog shows the
		// new values.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
