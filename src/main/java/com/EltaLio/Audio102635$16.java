/*
 * Download listener bound to one item: a result is passed to showTrackInfo, and error text of type
 * -3 or -1 is kept in lastBadHtml, while other errors are ignored.
 */
package com.EltaLio;

final class Audio102635$16 implements Downloader.DownloadListener2
{
	final Audio102635 this$0;
	final AudioItem val$item;

	Audio102635$16(final Audio102635 audio, final AudioItem item)
	{
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(final DownloadResult result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(final String s, final int type)
	{
		if (type == -3 || type == -1)
		{
			this.this$0.lastBadHtml = s;
		}
	}
}
