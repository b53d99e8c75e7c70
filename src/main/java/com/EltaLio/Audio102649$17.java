/*
 * Fills the outer track-info fields from the listener result and the held item, then closes dialog
 * 3 and the progress monitor and shows dialog 2.
 */
package com.EltaLio;

final class Audio102649$17 implements TrackInfoListener {
	final Audio102649 outer;
	final AudioItem item;

	Audio102649$17(Audio102649 parent_, AudioItem item_) {
		outer = parent_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		outer.removeProgressMonitor();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings; the shoutcast field is
		// cleared in both cases.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getAppropriateDescriptionColor();
		outer.showingTrackInfo = true;
		outer.requestMainMenuSync();
		outer.showDialog(2);
	}
}
