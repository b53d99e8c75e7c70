/*
 * Relays download callbacks for one AudioItem to its Audio102648 owner, passing metadata on to
 * showTrackInfo.
 */
package com.EltaLio;

final class Audio102648DownloadListener implements Downloader.DownloadListener2 {
	final Audio102648 owner;
	final AudioItem item;
	
	Audio102648DownloadListener(Audio102648 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onHttpStatus(String httpStatusMessage, int httpStatusCode) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other code leaves it unchanged.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			owner.lastBadHtml = httpStatusMessage;
		}
	}
	
}
