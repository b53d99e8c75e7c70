/*
 * Forwards a download's track metadata, with the item it was for, to Audio102633.access$3300, and
 * records failure text on Audio102633.
 */
package com.EltaLio;

final class Audio102633$16 implements Downloader.DownloadListener2 {
	final Audio102633 this$0;
	final AudioItem val$item;

	Audio102633$16(Audio102633 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override public final void onResult(TrackMetadata trackMetadata) {
		Audio102633.access$3300(this$0, val$item, trackMetadata);
	}

	@Override public final void onFailure(String html, int result) {
		// keep the returned text for these two failure codes
		if (result == -3 || result == -1) {
			// Other codes leave lastBadHtml unchanged.
			this$0.lastBadHtml = html;
		}
	}
}
