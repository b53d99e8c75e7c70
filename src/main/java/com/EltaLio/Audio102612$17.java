/*
 * Receives track info for one AudioItem. It removes dialog 3, closes the player, fills the owner's
 * trackInfo fields from the item and from the info (using empty strings when info is null),
 * refreshes them, and shows dialog 2.
 */
package com.EltaLio;

final class Audio102612$17 implements TrackInfoListener {	
	Audio102612$17(final Audio102612 instance, final AudioItem item) {
		owner = instance;
		this.item = item;		
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.closePlayer();
		
		// Title and description always come from the item; only artist, album and year depend on
		// the lookup.
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;	
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;	
		}
		else {
			owner.trackInfoArtist = "";	
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.dismissStatusDialog();
		owner.showDialog(2);			
	}
	
	private final Audio102612 owner;	
	private final AudioItem item;

}
