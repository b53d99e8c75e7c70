/*
 * Passes a finished download of the item on to Audio102630 and records the URL of some failed
 * downloads.
 */
package com.EltaLio;

final class TrackDownloadListener implements TrackDownloader.DownloadListener2
{
	final AudioItem	item;
	final Audio102630	audio;
	
	TrackDownloadListener(Audio102630 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onDownloadComplete(TrackMetadata track)
	{
		audio.callOnTrackPrepared(item, track);
	}
	
	
	@Override
	public final void onDownloadError(String url, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 store the url in lastErrorHtml; any other code is ignored.
		case -3:
		case -1:
			audio.lastErrorHtml = url;
			break;
		}
	}
}
