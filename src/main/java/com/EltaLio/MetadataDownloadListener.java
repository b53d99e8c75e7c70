/*
 * Download callback that shows the track-info dialog for its item once metadata arrives.
 */
package com.EltaLio;

final class MetadataDownloadListener implements UrlManager2.DownloadListener2 {
    // Fields
    final AudioItem item;
    final Audio102637 audio;

    // Constructors
    MetadataDownloadListener(final Audio102637 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Methods
    @Override
    public final void onResult(final TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onFailure(final String html, final int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml; any other failure has no
        // effect.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }
}
