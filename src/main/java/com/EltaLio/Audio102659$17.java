/*
 * Receives track info for one item, closes dialog 3 and the progress indicator, fills the owner's
 * track-info fields from the result or with blanks, and then opens dialog 2.
 */
package com.EltaLio;

final class Audio102659$17
        implements TrackInfoListener {

    final Audio102659 owner;

    final AudioItem item3;

    Audio102659$17(Audio102659 owner, AudioItem item) {
        this.owner = owner;
        this.item3 = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackInfoTitle = item3.title;
        // When the result is null, artist, album and year are blanked. Title and description
        // always come from the item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item3.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        // Dialog 2 opens only after every field has been set and updateTrackInfoText has run.
        owner.showDialog(2);
    }
}
