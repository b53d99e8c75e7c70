/*
 * Forwards download callbacks for one track to the Audio101569 instance: metadata goes to
 * showTrackInfo for that track, and for status codes -3 and -1 the response text is kept in
 * lastBadHtml.
 */
package com.EltaLio;

final class Audio101569$16 implements Downloader.DownloadListener2 {

   final Audio101569 outer;
   final AudioItem track;

   Audio101569$16(Audio101569 audio, AudioItem item) {
      this.outer = audio;
      this.track = item;
   }

   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      this.outer.showTrackInfo(this.track, metadata);
   }

   @Override
   public final void onDownloadStatus(String response, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = response;
      }

   }
}
