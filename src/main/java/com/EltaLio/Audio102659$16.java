/*
 * Listener bound to one AudioItem. It passes downloaded track metadata to the owning screen and
 * keeps the HTML that arrives with two particular status codes.
 */
package com.EltaLio;

final class Audio102659$16
        implements Downloader.DownloadListener2 {

    final Audio102659 owner;

    final AudioItem item1;

    Audio102659$16(Audio102659 owner, AudioItem item) {
        this.owner = owner;
        this.item1 = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(this.item1, trackmetadata);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -3 and -1 keep the HTML in owner.lastBadHtml. Every other code is ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
