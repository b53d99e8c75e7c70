/*
 * Fills the owner's track info once a lookup ends and shows it: closes dialog 3, resets the
 * fields, takes title and description from the captured item and artist, album and year from
 * trackInfo, refreshes the menu and opens dialog 2.
 */
package com.EltaLio;

	final class TrackInfoLoadedListener implements TrackInfoListener {
		Audio102653 owner;
		AudioItem item;
		TrackInfoLoadedListener(Audio102653 owner, AudioItem currentAudioItem) {
			this.owner = owner;
			this.item = currentAudioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with empty artist, album and year.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfo();
			owner.showingTrackInfo = true;
			owner.refreshOptionsMenu();
			owner.showDialog(2);
		}
	}
