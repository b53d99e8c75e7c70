/*
 * Download callbacks for one track: an ending with term -3 or -1 stores the url in the parent's
 * lastBadHtml, and received metadata is passed with the item to parent.showTrackInfo.
 */
package com.EltaLio;

final class TrackDownloadListener implements Downloader.DownloadListener2 {	
	
	TrackDownloadListener(final Audio102646 parent, final AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	private final Audio102646 parent;
	
	private final AudioItem item;
	
	@Override
	public final void downloadEnded(final String url, final int term) {
		final boolean htmlCaptured = ( term == -3 || term == -1 );
		if ( htmlCaptured ) { parent.lastBadHtml = url; }		
	} // END downloadEnded()
	
	@Override
	public final void metadataReceived(final TrackMetadata metadata) {
		parent.showTrackInfo(item, metadata);
	}
	
} // END TrackDownloadListener class
