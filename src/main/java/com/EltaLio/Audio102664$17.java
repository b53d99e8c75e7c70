/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then stops
 * playback and replaces dialog 3 with dialog 2.
 */
package com.EltaLio;

final class Audio102664$17
    implements TrackInfoListener
{
    final Audio102664 outer;
    final AudioItem item;
    
    Audio102664$17(Audio102664 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    // ***** Methods from Interfaces *****
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while the
        // title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after every field is set, so the views show the new values.
        outer.applyTrackInfoToViews();
        outer.showingTrackInfo = true;
        outer.stopPlayback();
        outer.showDialog(2);
    }
}
