/*
 * Passes download callbacks for one captured AudioItem back to its Audio102254: metadata goes to
 * sznMeta with that item, and status code -3 or -1 stores the HTML in lastBadHtml.
 */
package com.EltaLio;

final class Audio102254$16 implements com.EltaLio.Downloader.DownloadListener2 {

	final com.EltaLio.AudioItem val$item;
	final com.EltaLio.Audio102254 this$0;

	Audio102254$16(com.EltaLio.Audio102254 audio102254,
			com.EltaLio.AudioItem audioitem) {
		this$0 = audio102254;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(com.EltaLio.TrackMetadata trackmetadata) {
		this$0.sznMeta(val$item, trackmetadata);
	}

	@Override
	public final void onStatus(String html, int code) {
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
