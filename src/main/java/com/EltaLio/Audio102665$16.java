/*
 * Forwards download callbacks for one AudioItem to its Audio102665 instance: results go to
 * access$3300 with the item, and for status -3 or -1 the reported string is kept in lastBadHtml.
 */
package com.EltaLio;

final class Audio102665$16 implements Downloader.DownloadListener2 {
    final Audio102665 outer;
    final AudioItem item;

    Audio102665$16(Audio102665 source, AudioItem item) {
        this.outer = source;
        this.item = item;
    }

    @Override // com.EltaLio.Downloader.DownloadListener2
    public final void onDownloadResult(DownloadResult result) {
        Audio102665.access$3300(this.outer, this.item, result);
    }

    @Override // com.EltaLio.Downloader.DownloadListener2
    public final void onDownloadStatus(String username, int status) {
        if (status == -3 || status == -1) {
            this.outer.lastBadHtml = username;
        }
    }
}
