/*
 * A callback that copies fetched track info into the owner's info fields and then shows dialog 2.
 * Unlike TrackInfoFallback, it takes the artist, album and description from the result when one
 * arrives.
 */
package com.EltaLio;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio102631 owner;
    final AudioItem item;
    TrackInfoLoadListener(final Audio102631 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removeRunnableHandlers();
        owner.infoUrl = item.url;
        // A null result is treated like a failed lookup: the three text fields become empty
        // strings rather than null, while the URL and title still come from the item.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoDescription = trackInfo.description;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoDescription = "";
        }
        owner.infoComment = "";
        owner.infoTitle = item.title;
        owner.activityResume();
        owner.trackInfoReady = true;
        owner.menuUpdateGoToPageOffered();
        owner.showDialog(2);
    }
}
