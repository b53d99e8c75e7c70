/*
 * Listener tied to one Audio102604 and one AudioItem; it passes track metadata with that item to
 * access$3300, and stores the URL in lastBadPage only for download error reasons -3 or -1.
 */
package com.EltaLio;

final class Audio102604$16
        implements Downloader.DownloadListener2 {

    Audio102604$16
            (Audio102604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        Audio102604.access$3300(audio, item, metadata);
    }

    @Override
    public final void onDownloadError(String url, int reason) {
        if (reason == -3 || reason == -1) {
            audio.lastBadPage = url;
        }
    }

    final Audio102604 audio;
    final AudioItem item;
}
