package com.EltaLio;

/**
 * Passes track metadata from a download back to the activity for the track it was started for.
 */
final class Audio102258$16 implements TrackInfoListener {
    final Audio102258 this$0;
    final AudioItem val$track;
    
    Audio102258$16(Audio102258 p_this, AudioItem pTrack) {
        this.this$0 = p_this;
        this.val$track = pTrack;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo p_track) {
        this.this$0.showTrackInfo(this.val$track, p_track);
    }
    
    @Override
    public final void onError(String p_html, int p_status) {
        // The page is kept only for statuses -3 and -1; any other error status is ignored.
        if (p_status == -3 || p_status == -1) {
            this.this$0.lastBadHtml = p_html;
        }
        onTrackInfo(null);
    }
}
