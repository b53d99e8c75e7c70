/*
 * Runnable that shows dialog 2 with no looked-up details: it removes dialog 3, takes title and
 * description from the item and blanks every other track-info field.
 */
package com.EltaLio;

final class Audio102654$18
	implements Runnable {
	
	final Audio102654 owner;
	final AudioItem item;
	
	Audio102654$18(final Audio102654 audio, final AudioItem item) {
		
		this.owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Audio102654.access$5300(owner);
		Audio102654.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio102654.access$5100(owner);
		// The flag is set before showDialog(2), so it is already true when the dialog appears.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
