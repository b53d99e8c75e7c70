/*
 * Hands downloaded metadata for the item to this$0 through access$3300; on an error with code -3
 * or -1 it keeps the returned html in lastBadHtml.
 */
package com.EltaLio;

final class TrackDownloadListener implements TrackMetadataDownloader.DownloadListener2 {
	
	final Audio102253 this$0;
	final AudioItem             item;
	
	TrackDownloadListener(Audio102253 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		Audio102253.access$3300(this.this$0, this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
