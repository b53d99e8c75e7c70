/*
 * Shows track info for one AudioItem when no TrackInfo is available: it uses the item's title and
 * description, leaves the other fields blank, then swaps dialog 3 for dialog 2.
 */
package com.EltaLio;

final class Audio102664$18
    implements Runnable
{
    final Audio102664 outer;
    final AudioItem item;
    
    Audio102664$18(Audio102664 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    // ***** Methods from Interfaces *****
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike Audio102664$17, this stops playback before the fields are set.
        outer.stopPlayback();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoToViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
