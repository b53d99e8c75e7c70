/*
 * Download listener bound to one AudioItem. It passes received metadata together with that item to
 * the owning Audio102273, and for error codes -3 or -1 it stores the message in lastBadHtml.
 */
package com.EltaLio;

final class Audio102273$16
    implements com.EltaLio.Downloader.DownloadListener2
{

    final Audio102273 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadataReceived(TrackMetadata trackmetadata)
    {
        Audio102273.access$3300(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(-3 == i || -1 == i)
            this$0.lastBadHtml = s;
    }

    Audio102273$16(final Audio102273 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }
}
