/*
 * Hands downloaded metadata for one item to Audio102262.showTrackInfo; on error code -3 or -1 it
 * keeps the returned HTML in the screen's lastBadHtml, and any other error code is ignored.
 */
package com.EltaLio;

final class AudioItemDownloadListener implements TrackMetadataDownloader.DownloadListener2 {
    final Audio102262 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio102262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(TrackMetadata metadata) {
        Audio102262.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
