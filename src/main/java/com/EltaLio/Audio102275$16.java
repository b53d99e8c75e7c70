/*
 * Listens to a download for one audio item: on success it passes the metadata and the item to
 * showTrackInfo on the owner, error codes -3 and -1 store the error text in lastBadHtml, and all
 * other codes are ignored.
 */
package com.EltaLio;

final class Audio102275$16 implements Downloader.DownloadListener2 {
	final Audio102275 this$0;

	Audio102275$16(Audio102275 audio102275, AudioItem audioitem) {
		this$0 = audio102275;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3:
			this$0.lastBadHtml = s;
			break;

		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}

	final AudioItem item;
}
