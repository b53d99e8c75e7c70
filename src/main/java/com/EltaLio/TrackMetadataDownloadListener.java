package com.EltaLio;

/**
 * Receives track metadata download results for one item and passes them to the activity.
 */
final class TrackMetadataDownloadListener implements TrackInfoListener {
    final Audio101571 audio101571;
    final AudioItem item;

    TrackMetadataDownloadListener(Audio101571 audio101571,
                                  AudioItem item) {
        this.audio101571 = audio101571;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio101571.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorCode == -3
                || errorCode == -1) {
            audio101571.lastBadHtml = html;
        }
        onTrackInfo(null);
    }
}
