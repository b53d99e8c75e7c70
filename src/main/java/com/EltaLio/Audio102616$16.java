/*
 * Download listener for one activity and one audio item: metadata goes to
 * Audio102616.showTrackInfo, and for two error codes the response is kept on the activity.
 */
package com.EltaLio;

final class Audio102616$16
implements Downloader.DownloadListener2
{
    final Audio102616 audio;
    final AudioItem item;

    Audio102616$16(Audio102616 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata)
    {
        Audio102616.showTrackInfo(audio, item, trackMetadata);
    }

    @Override
    public final void onDownloadError(String response, int errorCode)
    {
        // Keep the response for these error codes
        if (errorCode == -3 || errorCode == -1)
        {
            // Other codes are ignored, and each matching error overwrites the response kept
            // earlier.
            audio.lastBadHtml = response;
        }
    }
}
