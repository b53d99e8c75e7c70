/*
 * When a track-info lookup answers, fills the activity's track-info fields for one item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.EltaLio;

final class Audio102615$17 implements TrackInfoListener {
	final Audio102615 audio;
	final AudioItem item;

	Audio102615$17(Audio102615 activity, AudioItem param) {
		audio = activity;
		item = param;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty strings; the title and description
		// always come from the item, and shoutcast is always blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoShoutcast = "";
		}

		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoView();
		audio.showDialog(2);
	}
}
