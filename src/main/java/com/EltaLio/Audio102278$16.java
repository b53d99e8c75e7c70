/*
 * Receives the outcome of a download made for one audio item. For error codes -3 and -1 it stores
 * the given HTML on the activity, and it ignores other codes. Every result is handed, together
 * with the item, to presentTrackInfo.
 */
package com.EltaLio;

final class Audio102278$16
implements Downloader.DownloadListener2
{
    final Audio102278 audio;
    final AudioItem item;
    
    Audio102278$16(final Audio102278 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onDownloadResult(final DownloadResult downloadResult) {
        this.audio.presentTrackInfo(this.item, downloadResult);
    }
}
