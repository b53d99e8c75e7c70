/*
 * Shows the track info known locally for an item: closes dialog 3, clears the owner's track
 * fields, fills title and description from the item with empty artist, album, year and shoutcast
 * fields, then marks info as shown and opens dialog 2.
 */
package com.EltaLio;

	final class ShowTrackInfoRunnable implements Runnable {
		Audio102653 owner;
		AudioItem item;
		ShowTrackInfoRunnable(Audio102653 owner, AudioItem currentAudioItem) {
			this.owner = owner;
			this.item = currentAudioItem;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.refreshOptionsMenu();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfo();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
