/*
 * A runnable that shows dialog 2 for one item with only its title and description, and empty
 * strings in the other fields. Unlike the listener path, it calls access$5500 before the fields
 * are filled.
 */
package com.EltaLio;

final class Audio102284$18
    implements Runnable
{

    final Audio102284 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio102284.access$5300(this$0);
        Audio102284.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio102284.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio102284$18(Audio102284 audio102284, AudioItem item)
    {
        this$0 = audio102284;
        val$item = item;
    }
}
