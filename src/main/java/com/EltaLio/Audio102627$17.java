package com.EltaLio;

final class Audio102627$17 implements TrackInfoListener {
    final Audio102627 outer;
    final AudioItem item;

    Audio102627$17(
                                      final Audio102627   outer,
                                      final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes the wait dialog (id 3) and the seek dialog before dialog 2 shows the details.
        outer.removeDialog(3);
        outer.dismissPlayPauseSeekWaitDialog();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Fields are set before updateTrackInfoView and showDialog(2) so the dialog shows the new
        // values.
        outer.showingTrackInfo = true;
        outer.enableMainButtons();
        outer.showDialog(2);
    }
}
