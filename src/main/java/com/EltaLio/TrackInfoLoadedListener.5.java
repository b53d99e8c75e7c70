/*
 * Shows looked-up track info for its item: closes dialog 3, clears the owner's fields, takes the
 * title and description from the item and artist, album and year from the result, then refreshes,
 * hides progress and opens dialog 2.
 */
package com.EltaLio;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio102621 owner;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio102621 context, final AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so dialog 2 still shows the item's
        // own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
