/*
 * When track info arrives, fills the track-info fields of Audio102630 from the item and that info,
 * then shows dialog 2 in place of dialog 3.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final AudioItem	item;
	final Audio102630	audio;
	
	TrackInfoLoadedListener(Audio102630 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.keepAudioState();
		// Initialize the track information fields.
		audio.trackInfoTitle = item.title;
		// A null trackInfo sets artist, album and year to empty strings, not null; shoutcast is
		// blanked in both cases.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.restoreBookState();
		audio.showDialog(2);
	}
}
