/*
 * Removes dialog 3 and shows dialog 2 with only the track's title and description, leaving artist,
 * album, year and shoutcast empty. Unlike the track-info listener, it calls access$5500 before
 * setting the fields instead of after.
 */
package com.EltaLio;

final class Audio101569$18 implements Runnable {

   final Audio101569 outer;
   final AudioItem track;

   Audio101569$18(Audio101569 audio, AudioItem item) {
      this.outer = audio;
      this.track = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio101569.access$5300(this.outer);
      Audio101569.access$5500(this.outer);
      this.outer.trackInfoTitle = this.track.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.track.description;
      Audio101569.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
