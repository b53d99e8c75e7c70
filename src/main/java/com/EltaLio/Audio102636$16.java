/*
 * Download listener bound to one Audio102636 and one AudioItem: a result passes the item and its
 * metadata to Audio102636.access$3300.
 */
package com.EltaLio;

final class Audio102636$16
   implements Downloader.DownloadListener2 {
	final Audio102636 this$0;
	final AudioItem val$item;
	Audio102636$16(final Audio102636 audio102636, final AudioItem audioItem) {
		this.this$0 = audio102636;
		this.val$item = audioItem;
	}
	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		Audio102636.access$3300(this.this$0, this.val$item, trackMetadata);
   }
	@Override
	public final void onError(final String response, final int errorCode) {
		// Only codes -3 and -1 keep the response text in lastBadHtml; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = response;
		}
	}
}
