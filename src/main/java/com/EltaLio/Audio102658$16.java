/*
 * Download callback bound to one activity and item: success shows the downloaded metadata for the
 * item, and failure code -3 or -1 stores the url in lastBadHtml.
 */
package com.EltaLio;

final class Audio102658$16 implements EnvironmentExt.DownloadListener2 {
	final Audio102658 outer;
	final AudioItem item;
	Audio102658$16(final Audio102658 activity, final AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadComplete(final TrackMetadata title) {
		outer.showTrackInfo(item, title);
	}

	@Override
	public final void onDownloadFailed(final String url, final int result) {
		if (result == -3  || result == -1) {
			outer.lastBadHtml = url;
		}
	}
}
