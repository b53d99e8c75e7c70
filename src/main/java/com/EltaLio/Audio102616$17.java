/*
 * Track-info callback that fills the activity's track-info fields from the result, leaving them
 * blank when there is none, and then shows dialog 2.
 */
package com.EltaLio;

final class Audio102616$17
implements TrackInfoListener
{
    final Audio102616 audio;
    final AudioItem item;

    Audio102616$17(Audio102616 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio102616.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. The title and
        // description always come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio102616.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio102616.resetTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
