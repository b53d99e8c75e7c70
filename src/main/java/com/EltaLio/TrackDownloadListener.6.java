/*
 * Relays a track download's outcome to the owning Audio102631, pairing the downloaded data with
 * the AudioItem this listener was built for.
 */
package com.EltaLio;

final class TrackDownloadListener implements TrackDownloader.Listener {
	final Audio102631 owner;
	final AudioItem item;
	TrackDownloadListener(final Audio102631 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloaded(TrackData trackInfo) {
		this.owner.onTrackDataDownloaded(this.item, trackInfo);
	}
	@Override
	public final void onStatus(String logMessage, int resultCode) {
		// Only result codes -3 and -1 store the message in trackInfoMessage; any other code leaves
		// the previous message in place.
		if (resultCode == -3 ||
				resultCode == -1) {
			this.owner.trackInfoMessage = logMessage;
		}
	}
}
