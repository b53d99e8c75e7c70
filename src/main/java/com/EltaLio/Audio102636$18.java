/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 with only the item's title
 * and description, clearing the artist, album, year and shoutcast fields.
 */
package com.EltaLio;

final class Audio102636$18
   implements Runnable {
   final Audio102636 this$0;
   final AudioItem val$item;
   Audio102636$18(final Audio102636 audio102636, final AudioItem audioItem) {
      this.this$0 = audio102636;
      this.val$item = audioItem;
   }
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio102636.access$5300(this.this$0);
      // Unlike the track info callback, this calls access$5500 before the fields are filled and
      // before showingTrackInfo is set.
      Audio102636.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio102636.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
