/*
 * Passes track metadata for its item to the owner's showTrackInfo; on error it keeps the HTML in
 * lastBadHtml only for status -3 or -1 and ignores every other status.
 */
package com.EltaLio;

final class TrackDownloadListener implements DownloadListener2 {

    final Audio102621 owner;
    final AudioItem item;

    TrackDownloadListener(final Audio102621 context, final AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            owner.lastBadHtml = html;
        }
    }
}
