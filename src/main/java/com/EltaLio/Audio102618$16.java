/*
 * Download listener tied to one activity and one item: on success it passes the metadata to the
 * activity's static showTrackInfo, and on failure reasons -3 or -1 it stores the URL in
 * lastStatusHtml.
 */
package com.EltaLio;

final class Audio102618$16
	implements TrackMetadataDownloader.DownloadListener2
{
	Audio102618$16(Audio102618 paramAudio102618, AudioItem paramAudioItem) {
		outer = paramAudio102618;
		item = paramAudioItem;
	}

	final Audio102618 outer;
	final AudioItem item;

	
	@Override
	public final void onSuccess(TrackMetadata paramTrackMetadata)
	{
		Audio102618.showTrackInfo(outer, item, paramTrackMetadata);
	}
	
	@Override
	public final void onFailure(String url, int reason)
	{
		if (reason == -3 || reason == -1) {
			outer.lastStatusHtml = url;
		}
	}
}
