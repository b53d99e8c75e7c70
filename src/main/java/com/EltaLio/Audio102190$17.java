/*
 * Fills the owner's track-info fields when a lookup result arrives, then replaces dialog 3 with
 * dialog 2.
 */
package com.EltaLio;

final class Audio102190$17
    implements TrackInfoListener
{

    final Audio102190 owner;
    final AudioItem item;

    Audio102190$17(Audio102190 audio102190, AudioItem audioitem)
    {
        owner = audio102190;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before any field is reset; dialog 2 is shown only at the end.
        owner.removeDialog(3);
        Audio102190.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank. Title and
        // description come from the item either way.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio102190.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // Runs only after the fields are set and refreshed, just before dialog 2 is shown.
        Audio102190.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
