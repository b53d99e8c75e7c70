/*
 * Fills the track-info fields of the given Audio102630 from the item alone, then removes dialog 3
 * and shows dialog 2.
 */
package com.EltaLio;

final class ShowTrackInfoTask implements Runnable
{
	final Audio102630	audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio102630 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void run()
	{
		audio.removeDialog(3);
		audio.keepAudioState();
		audio.restoreBookState();
		// Show the track information available:
		// the track title and its description.
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are reset to empty, so none of an earlier track's
		// values remain in the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
