/*
 * Passes track-info results for one AudioItem to the activity's showTrackInfo. On error it may
 * record the failing URL in lastBadHtml, then passes null info through the same method, so success
 * and failure both arrive at the activity by one route.
 */
package com.EltaLio;

final class TrackMetadataDownloadListener implements TrackInfoListener {
    final Audio101571 activity;
    final AudioItem item;

    TrackMetadataDownloadListener(Audio101571 activity,
                                  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; other errors are ignored.
        if (errorCode == -3
                || errorCode == -1) {
            activity.lastBadHtml = url;
        }
        onTrackInfo(null);
    }
}
