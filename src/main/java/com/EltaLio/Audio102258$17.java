package com.EltaLio;

final class Audio102258$17 implements TrackInfoListener {
    final Audio102258 this$0;
    final AudioItem val$track;
    
    Audio102258$17(Audio102258 p_this, AudioItem pTrack) {
        this.this$0 = p_this;
        this.val$track = pTrack;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo p_info) {
        // Dialog 3 is closed before dialog 2, which shows the track details, is opened.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // Without track info the fields are set to empty strings, so values from an earlier track
        // are not shown.
        if (p_info != null) {
            this.this$0.trackInfoArtist = p_info.artist;
            this.this$0.trackInfoAlbum = p_info.album;
            this.this$0.trackInfoYear = p_info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        // The detail fields must be set before showing the dialog that
        // reads them.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
