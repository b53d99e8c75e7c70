/*
 * A Downloader.DownloadListener2 bound to one Audio102663 and one AudioItem: on success it shows
 * the metadata for that item, and on error codes -3 and -1 it stores the HTML in lastHtml,
 * ignoring all other codes.
 */
package com.EltaLio;

final class Audio102663$16 implements Downloader.DownloadListener2 {
    final Audio102663 audio;
    final AudioItem item;

    Audio102663$16(Audio102663 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;

    }

    @Override
    public final void onSuccess(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
        case -3:
        case -1:
            audio.lastHtml = html;
            break;
        }
    }
}
