/*
 * Forwards the outcome of a track-info download for one audio item back to the Audio102657 object
 * that started it.
 */
package com.EltaLio;

final class Audio102657$16 implements com.EltaLio.Downloader.DownloadListener2 {
    final Audio102657 audio;
    final AudioItem item;
    
    Audio102657$16(final Audio102657 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult result) {
        this.audio.onTrackInfoDownloaded(this.item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the failing HTML; any other code is ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
