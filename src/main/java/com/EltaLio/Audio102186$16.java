/*
 * Download listener for one item: on success it passes the metadata and item to
 * Audio102186.showTrackInfo.
 */
package com.EltaLio;

final class Audio102186$16
implements Downloader.DownloadListener2
{

	Audio102186$16(Audio102186 audio102186, AudioItem audioitem)
	{
		owner = audio102186;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackMetadata trackmetadata)
	{
		Audio102186.showTrackInfo(owner, item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the message, in owner.lastBadHtml; others are dropped.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
			return;
		} else
		{
			return;
		}
	}

	final Audio102186 owner;
	final AudioItem item;

}
