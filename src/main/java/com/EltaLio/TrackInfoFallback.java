/*
 * Fills the owner's info fields with only the item's URL and title, blanking artist, album,
 * description and comment. It then resumes the activity, marks the info ready and opens dialog 2.
 */
package com.EltaLio;

final class TrackInfoFallback implements Runnable {
    final Audio102631 owner;
    final AudioItem item;
    TrackInfoFallback(final Audio102631 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeRunnableHandlers();
        owner.menuUpdateGoToPageOffered();
        owner.infoUrl = item.url;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDescription = "";
        owner.infoComment = "";
        owner.infoTitle = item.title;
        owner.activityResume();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
