/*
 * Forwards download callbacks for a single AudioItem to its owning Audio102612: metadata goes to
 * updateTrackMetadata, and response text is kept only for codes -3 and -1.
 */
package com.EltaLio;

final class Audio102612$16 implements Downloader.DownloadListener2 {
	private final AudioItem item;
	private final Audio102612 owner;

	Audio102612$16(final Audio102612 instance, final AudioItem details) {
		owner = instance;
		item = details;		
	}

	@Override
	public final void onDownloadResult(String html, int responseCode) {
		// Keep the response text for the failure codes -3 and -1
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadataDownloaded(final TrackMetadata track) {
		// The item is the one captured at construction, so each listener instance reports for one
		// item only.
		owner.updateTrackMetadata(item, track);
	}
}
