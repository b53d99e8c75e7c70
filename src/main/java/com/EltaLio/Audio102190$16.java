/*
 * Callback tied to one activity and one audio item: metadata goes to Audio102190.showTrackInfo
 * with both, while some errors keep the returned HTML on the owner.
 */
package com.EltaLio;

final class Audio102190$16 implements TrackInfoDownloader.DownloadListener2 {

    final Audio102190 owner;
    final AudioItem item;

    Audio102190$16(Audio102190 audio102190, AudioItem audioitem) {
        owner = audio102190;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio102190.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {

        // Keep the page for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code leaves the previous lastBadHtml untouched.
            owner.lastBadHtml = html;
        }
    }
}
