/*
 * A track info listener for one item. It removes dialog 3 and fills the activity's trackInfo
 * fields from the item's title and description and from the returned info. It then shows dialog 2.
 */
package com.EltaLio;

final class Audio102284$17
    implements TrackInfoListener
{

    final Audio102284 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio102284.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // When the info is null, artist, album and year are set to empty strings, so the dialog
        // shows no values left from an earlier item.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio102284.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio102284.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio102284$17(Audio102284 audio102284, AudioItem item)
    {
        this$0 = audio102284;
        val$item = item;
    }
}
