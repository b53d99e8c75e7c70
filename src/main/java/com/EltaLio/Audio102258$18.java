package com.EltaLio;

final class Audio102258$18 implements Runnable {
    final Audio102258 this$0;
    final AudioItem val$track;
    
    Audio102258$18(Audio102258 p_this, AudioItem pTrack) {
        this.this$0 = p_this;
        this.val$track = pTrack;
    }
    
    /**
     * Shows the track details without looked-up info, clearing the artist, album and year fields.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
