/*
 * Passes the track info fetched for one captured track to the owner's showTrackInfo, which also
 * handles the error path.
 */
package com.EltaLio;

final class Audio102258$16 implements TrackInfoListener {
    final Audio102258 owner;
    final AudioItem track;
    
    Audio102258$16(Audio102258 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.showTrackInfo(this.track, info);
    }
    
    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 store the failing URL in the owner's lastBadHtml.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = url;
        }
        // Every error still calls showTrackInfo, with null info.
        onTrackInfo(null);
    }
}
