/*
 * Download listener tied to one owner and item: a finished download passes both with the metadata
 * to a static Audio102654 method.
 */
package com.EltaLio;

final class Audio102654$16
	implements Downloader.DownloadListener2 {
	
	final Audio102654 owner;
	final AudioItem item;
		
	Audio102654$16(final Audio102654 audio, final AudioItem item) {
		
		this.owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		Audio102654.access$3300(owner, item, metadata);
	}
	
	@Override
	public final void onLoadFailed(String url, int code) {
		// Only failure codes -3 and -1 record the failed url in owner.lastBadHtml; any other code
		// changes nothing.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
