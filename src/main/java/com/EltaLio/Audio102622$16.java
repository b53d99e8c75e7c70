/*
 * Receives the outcome of a download started for one AudioItem: a result is handed with that item
 * to the owner, and for error codes -3 or -1 the returned HTML is kept in owner.lastBadHtml.
 */
package com.EltaLio;

final class Audio102622$16 implements Downloader.DownloadListener2 {
    final Audio102622 owner;
    final AudioItem item;

    Audio102622$16(Audio102622 Audio102622, AudioItem AudioItem) {
        owner = Audio102622;
        item = AudioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio102622.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = html; // save the html
        }
    }
}
