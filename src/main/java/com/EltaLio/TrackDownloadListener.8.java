/*
 * Download callback that passes the fetched TrackMetadata with its AudioItem to
 * owner.showTrackInfo.
 */
package com.EltaLio;

//---------------------------------------------------------------------------
final class TrackDownloadListener implements Downloader.DownloadListener2 
{
	final Audio102641 owner;
	final AudioItem item;
	
	//-----------------------------------------------------------------------
	TrackDownloadListener(Audio102641 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//-----------------------------------------------------------------------
	@Override
	public final void onDownloaded(TrackMetadata md)
	{
		owner.showTrackInfo(item, md);
	}

	//-----------------------------------------------------------------------
	@Override
	public final void onError(String badHtml, int errorCode)
	{
		// The returned HTML is kept in owner.lastBadHtml only for codes -3 and -1; with no default
		// case, every other code leaves it unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
		}
	}

}
