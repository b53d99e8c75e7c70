/*
 * Shows track info for the held AudioItem. It removes dialog 3, fills Audio102625's info fields
 * and shows dialog 2 with showingInfo set.
 */
package com.EltaLio;

final class Audio102625$17 implements TrackInfoListener {

    final Audio102625 this$0;
    final AudioItem file;

    Audio102625$17(Audio102625 audio102625, AudioItem audioitem) {
        this$0 = audio102625;
        file = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio102625.access$5300(this$0);
        this$0.infoName = file.title;
        // A null trackinfo clears title, artist and album. The name and description always come
        // from the AudioItem, and the comment is always cleared.
        if (trackinfo != null) {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        }
        else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = file.description;
        Audio102625.access$5100(this$0);
        this$0.showingInfo = true;
        Audio102625.access$5500(this$0);
        this$0.showDialog(2);
    }

}
