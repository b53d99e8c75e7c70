/*
 * Receives download callbacks for one AudioItem: metadata is passed to the activity for display,
 * and for error codes -3 and -1 the failing URL is recorded in lastInfoUrl.
 */
package com.EltaLio;

final class TrackDownloadListener implements Downloader.DownloadListener2 {
	final Audio102647 audio;
	final AudioItem item;

	TrackDownloadListener(Audio102647 audio,
	                                       AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* DownloadListener2 */

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Any other error code is ignored.
		switch (error) {
			case -3:
			case -1:
				audio.lastInfoUrl = url;
				break;
		}
	}
}
