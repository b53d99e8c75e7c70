/*
 * Handles fetched track info for one item: it closes dialog 3, fills the outer info fields and
 * opens dialog 2.
 */
package com.EltaLio;

final class Audio102643$17 implements TrackInfoListener {
   final Audio102643 outer;
   final AudioItem item;

   Audio102643$17(Audio102643 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audio102643.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      // The title and description always come from the item; a null info leaves artist, album and
      // year empty.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoYear = info.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      // The Shoutcast field is always cleared here.
      this.outer.infoShoutcast = "";
      this.outer.infoDescription = this.item.description;
      Audio102643.access$5100(this.outer);
      // The flag is set before access$5500 runs and the dialog opens.
      this.outer.showingTrackInfo = true;
      Audio102643.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
