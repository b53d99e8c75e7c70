/*
 * When track info arrives, clears the pending dialogs, then copies the item's title and
 * description and the loaded artist, album and year into the activity's fields. It then restores
 * playback state, marks track info as showing and opens dialog 2.
 */
package com.EltaLio;

/**
 * Fills in the track info fields and shows the track info dialog once the track info is available.
 */
final class Audio102259$17 implements TrackInfoListener {
	final Audio102259 activity;
	final AudioItem item;

	Audio102259$17(Audio102259 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeProgressDialog();

		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values left from an earlier track are
		// never shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum	= trackInfo.album;
			activity.trackInfoYear   = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum	= "";
			activity.trackInfoYear   = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.restorePlaybackState();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
