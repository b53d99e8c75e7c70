/*
 * Opens the track-info dialog for one item using only its own title and description, with artist,
 * album, year and shoutcast blank.
 */
package com.EltaLio;

final class Audio102190$18
    implements Runnable
{

    final Audio102190 owner;
    final AudioItem item;

    Audio102190$18(Audio102190 audio102190, AudioItem audioitem)
    {
        owner = audio102190;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio102190.clearTrackInfo(owner);
        // Here the dialog is prepared before the fields are filled, and refreshTrackInfoFields
        // then runs on the new values.
        Audio102190.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio102190.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
