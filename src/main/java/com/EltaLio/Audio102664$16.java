/*
 * Listener tied to one Audio102664 activity and AudioItem: it forwards metadata to showTrackInfo
 * and, for response codes -1 or -3, keeps the page in lastBadHtml.
 */
package com.EltaLio;

final class Audio102664$16
    implements Downloader.DownloadListener2
{
    final Audio102664 outer;
    final AudioItem item;
    
    Audio102664$16(Audio102664 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    // ***** Methods from Interfaces *****
    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onPageReceived(String html, int responseCode) {
        // Any other response code leaves lastBadHtml unchanged.
        if ((responseCode == -3) || (responseCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
