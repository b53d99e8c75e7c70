/*
 * Download callback bound to one AudioItem: a result is handed to the Audio102651 instance along
 * with that item, and an error keeps its string in lastErrorHtml only for two status codes.
 */
package com.EltaLio;

final class Audio102651$16 implements Downloader.DownloadListener2 { // Anonymous
	final AudioItem item;
	final Audio102651 audio;

	Audio102651$16(final Audio102651 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onDownloadResult(DownloadResult result) {
		audio.handleDownloadResult(item, result);
	}

    @Override
	public final void onError(String md5Hash, int statusCode) {
		// Only these two codes keep the error text
		if (statusCode == -3
				|| statusCode == -1) {
			audio.lastErrorHtml = md5Hash;
		}
	}
}
