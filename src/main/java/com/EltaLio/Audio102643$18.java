/*
 * Shows the info dialog for one item with only its title and description, clearing the artist,
 * album, year and Shoutcast fields.
 */
package com.EltaLio;

final class Audio102643$18 implements Runnable {
   final Audio102643 outer;
   final AudioItem item;

   Audio102643$18(Audio102643 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio102643.access$5300(this.outer);
      // Unlike the track-info listener, this calls access$5500 before the fields are filled and
      // before showingTrackInfo is set.
      Audio102643.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoShoutcast = "";
      this.outer.infoDescription = this.item.description;
      Audio102643.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
