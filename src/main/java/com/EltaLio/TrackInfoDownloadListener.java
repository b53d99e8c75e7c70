/*
 * Downloader listener that hands one item's track metadata back to its owner; on error flags -3 or
 * -1 it stores the detail text in the owner's lastBadHtml.
 */
package com.EltaLio;

/* package */ final class TrackInfoDownloadListener implements Downloader.DownloadListener2 
{
	final Audio102609 		owner;
	final AudioItem 		item;
	
	TrackInfoDownloadListener(Audio102609 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata)
	{
		owner.onTrackInfoLoaded(item, trackMetadata);
	}

	@Override
	public final void onError(String detail, int flag)
	{
    	if (flag == -3 ||
    		flag == -1
			) 
    	{
    		owner.lastBadHtml = detail;
    	}
	}
}
