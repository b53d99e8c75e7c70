/*
 * Takes the track info fetched for one item and shows it: it clears the pending task and request,
 * fills the outer screen's track-info fields from the item and the info, and opens dialog 2.
 */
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
        // Closes the wait dialog (id 3) before dialog 2 shows the details.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null info leaves artist, album and year empty, while title and description always
            // come from the item.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Fields are set before showDialog(2) so the dialog shows the new values.
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
