/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and shoutcast left blank.
 */
package com.EltaLio;

final class Audio102616$18
implements Runnable
{
    final Audio102616 audio;
    final AudioItem item;

    Audio102616$18(Audio102616 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio102616.clearTrackInfo(audio);
        // Unlike the TrackInfo callback, this resets the dialog before the fields are filled
        // rather than after.
        Audio102616.resetTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102616.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
