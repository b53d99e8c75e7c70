/*
 * When track info arrives for a captured AudioItem, removes dialog 3, cancels the pending
 * track-info runnable, fills the owner's track-info fields and shows dialog 2. Title and
 * description always come from the item; artist, album and year come from the TrackInfo, or become
 * empty when it is null.
 */
package com.EltaLio;

final class Audio102254$17 implements com.EltaLio.TrackInfoListener {

	final com.EltaLio.AudioItem val$item;
	final com.EltaLio.Audio102254 this$0;

	Audio102254$17(com.EltaLio.Audio102254 audio102254,
			com.EltaLio.AudioItem audioitem) {
		this$0 = audio102254;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(com.EltaLio.TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRunnable();
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoAlbum = this$0.trackInfoArtist = this$0.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths, so an earlier value never shows in dialog
		// 2.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setupTrackInfoButtonListeners();
		this$0.showingTrackInfo = true;
		this$0.postDismissDialog2Runnable();
		this$0.showDialog(2);
	}
}
