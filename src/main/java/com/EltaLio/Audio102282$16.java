/*
 * Listens to a download of one AudioItem for an Audio102282: metadata goes to showTrackInfo, page
 * status codes -3 and -1 keep the page HTML in lastBadHtml, and any other status is ignored.
 */
package com.EltaLio;

final class Audio102282$16 implements Downloader.DownloadListener2 {
	final AudioItem item;
	final Audio102282 audio;

	Audio102282$16(final Audio102282 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata obj) {
		this.audio.showTrackInfo(this.item, obj);
	}

	@Override
	public final void onPageStatus(final String html, final int status) {
		switch (status) {
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		}
	}

}
