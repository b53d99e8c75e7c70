/*
 * Passes a finished single-track download and its item to the owner's showTrackInfo; on an error,
 * it keeps the returned content as lastErrorHtml for error codes -3 and -1 only.
 */
package com.EltaLio;

/**
 * Listener for download of single track
 */
final class TrackDownloadListener implements DownloadManager.DownloadListener2 { 
		
	final Audio102661 outer;
	private final AudioItem item;
	
	TrackDownloadListener(Audio102661 parent, AudioItem item) {
		this.outer = parent;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}
	
	@Override
	public final void onError(String content, int errorCode) {
		// Other error codes leave lastErrorHtml unchanged.
		if (errorCode == -3 || errorCode == -1) {
        	outer.lastErrorHtml = content;
		}
	}
}
