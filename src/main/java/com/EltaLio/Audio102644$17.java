/*
 * Handles a track-info result for one AudioItem: removes dialog 3, fills the trackInfo fields from
 * the item and the result, calls the access helpers, then shows dialog 2.
 */
package com.EltaLio;

final class Audio102644$17 implements TrackInfoListener
{
    final Audio102644 audio;
    final AudioItem item;
    
    Audio102644$17(Audio102644 audio102644, AudioItem audioitem)
    {
        audio = audio102644;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio102644.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // Shoutcast field is cleared in both cases.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102644.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio102644.access$5500(audio);
        audio.showDialog(2);
    }
}
