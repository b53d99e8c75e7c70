/*
 * Forwards a download's track metadata to the outer showTrackInfo for the held item; on error code
 * -1 or -3 it stores the URI in lastBadHtml and ignores other codes.
 */
package com.EltaLio;

/**
 * Callback from {@link Downloader}.
 */
final class Audio102649$16 implements Downloader.DownloadListener2 {
	final Audio102649 outer;
	final AudioItem item;

	Audio102649$16(Audio102649 parent_, AudioItem item_) {
		outer = parent_;
		item = item_;
	}

	@Override
	public final void onResult(TrackMetadata m) {
		outer.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String downloadUri, int httpStatus) {
		if (httpStatus == -3
				|| httpStatus == -1)
			outer.lastBadHtml = downloadUri;
	}
}
