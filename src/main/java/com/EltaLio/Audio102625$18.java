/*
 * Handles the case with no track info: it clears title, artist, album and comment, takes name and
 * description from the AudioItem, and then shows dialog 2.
 */
package com.EltaLio;

final class Audio102625$18 implements Runnable {

    final Audio102625 this$0;
    final AudioItem file;

    Audio102625$18(Audio102625 audio102625, AudioItem audioitem) {
        this$0 = audio102625;
        file = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio102625.access$5300(this$0);
        Audio102625.access$5500(this$0);
        this$0.infoName = file.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = file.description;
        Audio102625.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }

}
