/*
 * Fills the activity's track info fields from the loaded TrackInfo, then removes dialog 3 and
 * shows dialog 2 with the refreshed views.
 */
package com.EltaLio;

final class Audio102658$17 implements TrackInfoListener {
	final Audio102658 outer;
	final AudioItem item;
	Audio102658$17(final Audio102658 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the item's title and description filled.
		if (ti == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		// The shoutcast field is cleared on both paths.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
