/*
 * Forwards download callbacks for one item to the activity: metadata goes to showTrackInfo, and
 * only error codes -3 and -1 store the error string in lastBadHtml.
 */
package com.EltaLio;

final class Audio102615$16 implements Downloader.DownloadListener2 {
	final Audio102615 audio;
	final AudioItem item;

	Audio102615$16(Audio102615 activity, AudioItem param) {
		audio = activity;
		item = param;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorString, int errorCode) {
		if(errorCode == -3 ||
				errorCode == -1) {
			audio.lastBadHtml = errorString;
		}
	}
}
