/*
 * Shows track info without lookup data: closes dialog 3 and the progress monitor, keeps only the
 * item's title and description, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.EltaLio;

final class Audio102649$18 implements Runnable {
	final Audio102649 outer;
	final AudioItem item;

	Audio102649$18(Audio102649 parent_, AudioItem item_) {
		outer = parent_;
		item = item_;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeProgressMonitor();
		outer.requestMainMenuSync();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getAppropriateDescriptionColor();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
