/*
 * Forwards download callbacks for one AudioItem to its Audio102652 owner, passing finished results
 * on together with the item and recording some status text.
 */
package com.EltaLio;

final class Audio102652$16 implements Downloader.DownloadListener2 {
    final Audio102652 owner;
    final AudioItem item;
    
    Audio102652$16(Audio102652 paramAudio102652,
                   AudioItem paramAudioItem)
    {
        this.owner = paramAudio102652;
        this.item = paramAudioItem;
    }
    
    // Implements DownloadListener2
    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        Audio102652.access$3300(owner, item, result);
    }
    
    // Implements DownloadListener2
    @Override
    public final void onDownloadStatus(String lastResult, int lastError) {
        // Only error codes -3 and -1 overwrite lastBadHtml; any other code leaves the previous
        // value in place.
        if (lastError == -3 ||
            lastError == -1) {
            owner.lastBadHtml = lastResult;
        }
    }
}
