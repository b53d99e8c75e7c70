/*
 * Fallback that shows dialog 2 for one AudioItem using only its title and description, and clears
 * every other trackInfo field.
 */
package com.EltaLio;

final class Audio102273$18 implements Runnable
{

    final Audio102273 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio102273.access$5300(this$0);
        // Here access$5500 runs before the fields are set, whereas the TrackInfoListener path
        // calls it after them.
        Audio102273.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio102273.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio102273$18(final Audio102273 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }
}
