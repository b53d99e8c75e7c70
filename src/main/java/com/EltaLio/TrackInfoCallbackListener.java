/*
 * Turns a TrackInfo result for one AudioItem into the owner's track-info dialog by closing dialog
 * 3, clearing the pending request and filling the owner's fields. It then refreshes the views,
 * marks the info as showing, updates state and opens dialog 2.
 */
package com.EltaLio;

final class TrackInfoCallbackListener implements TrackInfoListener {
    // Fields
    final Audio102638 owner;
    final AudioItem item;

    // Constructor
    TrackInfoCallbackListener(Audio102638 adapter, AudioItem audioItem) {
        this.owner = adapter;
        this.item = audioItem;
    }

    // Methods

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3); // waiting-for-track-info dialog
        Audio102638.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the item's
        // title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist   = trackInfo.artist;
            owner.trackInfoAlbum     = trackInfo.album;
            owner.trackInfoYear      = trackInfo.year;
        } else {
            owner.trackInfoArtist   = "";
            owner.trackInfoAlbum     = "";
            owner.trackInfoYear      = "";
        }
        // Always blank here, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio102638.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio102638.updateTrackInfoState(owner);
        owner.showDialog(2); // track info dialog
    }
}
