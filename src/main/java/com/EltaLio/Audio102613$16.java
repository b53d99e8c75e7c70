package com.EltaLio;

/**
 * Forwards download events for one item to its owning Audio102613.
 */
final class Audio102613$16 implements Downloader.DownloadListener2 {
    final Audio102613 owner;
    final AudioItem item;

    Audio102613$16(Audio102613 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audio102613.access$3300(owner, item, result);
    }

    @Override
    public final void onStatusChange(String url, int status) {
        // Remember the URL for these two status codes.
        if (status == -3 || status == -1) {
            owner.failedUrl = url;
        }
    }
}
