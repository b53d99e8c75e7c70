/*
 * Receives fetched track info for one AudioItem and fills the owner's track-info fields, taking
 * the title and description from the item, then closes dialog 3 and shows dialog 2.
 */
package com.EltaLio;

final class Audio102648TrackInfoListener implements TrackInfoListener {
	final Audio102648 owner;
	final AudioItem item;
	
	Audio102648TrackInfoListener(Audio102648 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
