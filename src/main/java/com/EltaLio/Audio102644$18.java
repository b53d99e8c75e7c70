/*
 * Shows dialog 2 after removing dialog 3, filling only the item's title and description and
 * blanking artist, album, year and Shoutcast; unlike the listener version, it calls access$5500
 * before the fields are set.
 */
package com.EltaLio;

final class Audio102644$18 implements Runnable
{
    final Audio102644 audio;
    final AudioItem item;

    Audio102644$18(Audio102644 audio102644, AudioItem audioitem)
    {
        audio = audio102644;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio102644.access$5300(audio);
        Audio102644.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102644.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
