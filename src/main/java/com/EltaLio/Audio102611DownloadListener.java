/*
 * Passes download callbacks for one AudioItem to Audio102611: it keeps the HTML body only for the
 * two response codes tested and hands track metadata, with its item, to showTrackInfo.
 */
package com.EltaLio;

final class Audio102611DownloadListener implements DownloadListener2 {
	final AudioItem item;
	final Audio102611 audio;
	Audio102611DownloadListener(Audio102611 audio, AudioItem audioItemToPlay) {
		this.audio = audio;
		this.item = audioItemToPlay;
	}
	@Override
	public final void onResponse(String lastHtmlResponse, int lastHttpResponseCode) {
		if ((lastHttpResponseCode == -3) || (lastHttpResponseCode == -1)) {
			audio.lastHtmlResponse = lastHtmlResponse;
		}
	}
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
