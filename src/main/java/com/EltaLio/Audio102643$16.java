/*
 * Listener tied to one Audio102643 and one AudioItem; it hands metadata for that item to
 * showTrackInfo and keeps the HTML passed with error codes -1 and -3.
 */
package com.EltaLio;

final class Audio102643$16 implements Downloader.DownloadListener2 {
   final Audio102643 outer;
   final AudioItem item;

   Audio102643$16(Audio102643 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onError(String html, int code) {
      int expectedCode;
      // expectedCode equals code when code is -3 and is -1 otherwise, so the test below holds
      // exactly for codes -1 and -3; code -2, for example, stores nothing.
      if(code != -3) {
         expectedCode = -1;
      } else {
         expectedCode = -3;
      }

      if(code == expectedCode || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }
}
