/*
 * Shows track info built only from the item: closes dialog 3, clears the fields and hides
 * progress, sets the title and description, leaves artist, album, year and shoutcast empty,
 * refreshes, then opens dialog 2.
 */
package com.EltaLio;

final class TrackInfoFallbackTask implements Runnable {

    final Audio102621 owner;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio102621 context, final AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
