package com.EltaLio;

/**
 * Fills the owner's track-info fields for one AudioItem from a fetched TrackInfo, then shows
 * dialog 2 to display them.
 */
final class Audio102652$17 implements TrackInfoCallback {
    final Audio102652 owner;
    final AudioItem item;
    
    Audio102652$17(Audio102652 paramAudio102652,
                   AudioItem paramAudioItem)
    {
        this.owner = paramAudio102652;
        this.item = paramAudioItem;
    }
    
    // Implements TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, before any field changes, whatever trackInfo holds.
        owner.removeDialog(3);
        Audio102652.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still leads to the dialog, with artist, album and year set to empty
        // strings; title and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio102652.access$5100(owner);
        
        owner.showingTrackInfo = true;
        Audio102652.access$5500(owner);
        owner.showDialog(2);
    }
}
