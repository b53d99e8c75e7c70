/*
 * A download listener bound to one Audio102284 and AudioItem. It passes each track result, along
 * with the item, to Audio102284.access$3300, and stores the page in lastBadPage on error code -3
 * or -1.
 */
package com.EltaLio;

final class Audio102284$16
    implements Downloader.DownloadListener2
{

    final Audio102284 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackError(String s, int i)
    {
        if(i == -3 || i == -1)
            this$0.lastBadPage = s;
    }

    @Override
    public final void onTrackResult(TrackMetadata trackmetadata)
    {
        Audio102284.access$3300(this$0, val$item, trackmetadata);
    }

    Audio102284$16(Audio102284 audio102284, AudioItem item)
    {
        this$0 = audio102284;
        val$item = item;
    }
}
