/*
 * Download listener bound to one AudioItem: it passes a result to Audio102655.onTrackInfoLoaded
 * along with the activity and item, and keeps the text of some errors.
 */
package com.EltaLio;

final class Audio102655$16 implements Downloader.DownloadListener2
{

	final Audio102655 outer;
	private final AudioItem item;

	Audio102655$16(Audio102655 audio102655, AudioItem item)
	{
		super();
		outer = audio102655;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult result)
	{
		Audio102655.onTrackInfoLoaded(outer, item, result);
	}

	@Override
	public final void onDownloadError(final String sError,
			final int nErrorCode)
	{
		// Only codes -3 and -1 store their text; any other error code is ignored, and
		// lastErrorHtml stays as it was.
		if (nErrorCode == -3
				|| nErrorCode == -1) {
			outer.lastErrorHtml = sError;
		}
	}
}
