/*
 * Download callback: metadata is passed with the stored item to the owner's showTrackInfoDialog,
 * and HTML for certain status codes is kept on the owner as lastBadHtml.
 */
package com.EltaLio;

final class TrackInfoDownloadListener implements Downloader.DownloadListener2
{
	final Audio102645 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio102645 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfoDialog(item, metadata);
	}
	
	@Override
	public final void onHtmlStatus(String html, int statusCode)
	{
		// keep the HTML for status codes -3 and -1
		if (statusCode == -3 || statusCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
	
}
