/*
 * Passes metadata for the held AudioItem to Audio102625 through access$3300, and stores the error
 * message only for codes -3 and -1.
 */
package com.EltaLio;

final class Audio102625$16 implements Downloader.DownloadListener2 {

    final Audio102625 this$0;
    final AudioItem file;

    Audio102625$16(Audio102625 audio102625, AudioItem audioitem) {
        this$0 = audio102625;
        file = audioitem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio102625.access$3300(this$0, file, metadata);
    }
    
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.errorMessage = s;
        }
    }

}
