/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank, after removing dialog 3.
 */
package com.EltaLio;

final class Audio102658$18 implements Runnable {
	final Audio102658 outer;
	final AudioItem item;
	Audio102658$18(final Audio102658 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
