/*
 * Opens the owner's track-info dialog with only the item's title and description and every other
 * field blank. Unlike TrackInfoCallbackListener, it updates the track-info state before filling
 * the fields and before marking the info as showing.
 */
package com.EltaLio;

final class TrackInfoRunnable implements Runnable {
    // Fields
    final Audio102638 owner;
    final AudioItem item;

    // Constructor
    TrackInfoRunnable(Audio102638 adapter, AudioItem audioItem) {
        this.owner = adapter;
        this.item = audioItem;
    }

    // Methods

    @Override
    public final void run() {
        owner.removeDialog(3); // waiting-for-track-info dialog
        Audio102638.clearPendingTrackInfo(owner);
        // Called before showingTrackInfo becomes true, so the state update sees the earlier value.
        Audio102638.updateTrackInfoState(owner);
        owner.trackInfoTitle            = item.title;
        owner.trackInfoArtist            = "";
        owner.trackInfoAlbum             = "";
        owner.trackInfoYear               = "";
        owner.trackInfoShoutcast         = "";
        owner.trackInfoDescription      = item.description;
        Audio102638.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2); // track info dialog
    }
}
