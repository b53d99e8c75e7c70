package com.EltaLio;

/**
 * Shows dialog 2 for one AudioItem without fetched details, using only the item's title and
 * description.
 */
final class Audio102652$18 implements Runnable {
    final Audio102652 owner;
    final AudioItem item;
    
    Audio102652$18(Audio102652 paramAudio102652,
                   AudioItem paramAudioItem)
    {
        this.owner = paramAudio102652;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio102652.access$5300(owner);
        Audio102652.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast fields are cleared, so nothing set by an earlier call
        // remains in them.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio102652.access$5100(owner);
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
