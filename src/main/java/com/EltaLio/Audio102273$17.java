/*
 * Track-info callback for one AudioItem. It closes dialog 3, fills the owner's trackInfo fields
 * from the item and the received TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.EltaLio;

final class Audio102273$17
    implements com.EltaLio.TrackInfoListener
{

    final Audio102273 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio102273.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // When TrackInfo is null, artist, album and year are blanked rather than left holding
        // values from a previous item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, and the description always comes from the
        // item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio102273.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio102273.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio102273$17(final Audio102273 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }
}
