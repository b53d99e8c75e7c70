package com.EltaLio;

/**
 * Receives the metadata fetched for a streamed track and shows it in the track info dialog.
 */
final class Audio102259$16 implements TrackMetadataFetcher.Listener {
	final Audio102259 activity;
	final AudioItem item;

	Audio102259$16(Audio102259 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Remembers the source that failed, for the error codes -3 and -1.
	 */
	@Override
	public final void showFetchHtmlError(String html, int errorCode) {
		// Only the codes -3 and -1 record the HTML; other error codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}

	/**
	 * Shows the track info dialog with the fetched metadata.
	 */
	@Override
	public final void showTrackMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
