/*
 * Forwards download callbacks for one captured AudioItem to Audio102653: finished metadata goes to
 * onTrackMetadataDownloaded with that item, and when the status code is -3 or -1 the raw result
 * text is kept in lastBadPageHtml.
 */
package com.EltaLio;

final class TrackInfoDownloadListener implements DownloadListener2 {
	Audio102653 owner;
	AudioItem item;
	
	TrackInfoDownloadListener(Audio102653 owner, AudioItem currentAudioItem) {
		this.owner = owner;
		this.item = currentAudioItem;
	}

	@Override
	public final void onDownloadComplete(TrackMetadata metadata) {
		owner.onTrackMetadataDownloaded(item, metadata);
	}

	@Override
	public final void onDownloadResult(String result, int highestHttpStatusReceived) {
		if (highestHttpStatusReceived == -3 || highestHttpStatusReceived == -1) {
			owner.lastBadPageHtml = result;
		}
	}
}
