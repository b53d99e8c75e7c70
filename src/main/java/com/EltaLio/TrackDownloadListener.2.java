/*
 * Passes downloaded metadata with the stored item to Audio102620.showTrackInfo; status reports of
 * -3 or -1 keep their html in owner.lastBadHtml, others are ignored.
 */
package com.EltaLio;

final class TrackDownloadListener implements Downloader.ResultListener {

	final Audio102620 owner;
	final AudioItem item;

	TrackDownloadListener(Audio102620 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		Audio102620.showTrackInfo( owner, item, metadata );
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if (status == -3 || status == -1)
			owner.lastBadHtml = html;
	}
}
