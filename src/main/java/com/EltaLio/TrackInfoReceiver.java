/*
 * Listener for one item's track-info lookup: it ends the request, fills the outer object's info
 * fields from the result, then shows dialog 2.
 */
package com.EltaLio;

final class TrackInfoReceiver
        implements TrackInfoListener {

    final Audio102650 outer;
    final AudioItem item;

    TrackInfoReceiver(Audio102650 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.infoTitle = item.title;
        if (t != null) {
            outer.infoArtist = t.artist;
            outer.infoAlbum = t.album;
            outer.infoYear = t.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.updatePlayerControls();
        outer.showDialog(2);
    }
}
