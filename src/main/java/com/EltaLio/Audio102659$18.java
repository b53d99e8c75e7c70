/*
 * Runnable that opens dialog 2 for one item, showing only the item's title and description with
 * every other field blank, after closing dialog 3 and the progress indicator.
 */
package com.EltaLio;

final class Audio102659$18
        implements Runnable {

    final Audio102659 owner;

    final AudioItem item4;

    Audio102659$18(Audio102659 owner, AudioItem item) {
        this.owner = owner;
        this.item4 = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        // Here the reset runs before the fields are filled, while the listener that has a result
        // resets after updateTrackInfoText.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item4.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item4.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
