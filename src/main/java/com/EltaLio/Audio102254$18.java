/*
 * Shows dialog 2 for a captured AudioItem using only its title and description, after clearing the
 * artist, album, year and shoutcast fields; unlike the TrackInfo callback, it posts the dismiss
 * runnable before filling the fields.
 */
package com.EltaLio;

final class Audio102254$18 implements Runnable {
	final com.EltaLio.AudioItem val$item;
	final com.EltaLio.Audio102254 this$0;

	Audio102254$18(com.EltaLio.Audio102254 audio102254,
			com.EltaLio.AudioItem audioitem) {
		this$0 = audio102254;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRunnable();
		this$0.postDismissDialog2Runnable();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast
				= "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setupTrackInfoButtonListeners();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
