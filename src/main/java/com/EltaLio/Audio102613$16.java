/*
 * Receives the result of a track-info lookup for one item and passes it to the owner; on error it
 * records the URL for two status codes and then reports no info.
 */
package com.EltaLio;

final class Audio102613$16 implements TrackInfoListener {
    final Audio102613 owner;
    final AudioItem item;

    Audio102613$16(Audio102613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Remember the URL for these two status codes.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = url;
        }
        // An error ends the same way as a lookup that found nothing, so showTrackInfo receives
        // null for this item.
        onTrackInfo(null);
    }
}
