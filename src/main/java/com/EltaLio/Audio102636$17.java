/*
 * Track info callback for one AudioItem: it removes dialog 3, calls access$5300, fills the
 * activity's trackInfo fields from the item and the returned info, then calls access$5100, sets
 * showingTrackInfo, calls access$5500 and shows dialog 2.
 */
package com.EltaLio;

final class Audio102636$17
   implements TrackInfoListener {
   final Audio102636 this$0;
   final AudioItem val$item;

   Audio102636$17(final Audio102636 audio102636, final AudioItem audioItem) {
      this.this$0 = audio102636;
      this.val$item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio102636.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year empty rather than null, while the title and
      // description still come from the item.
      if (trackInfo != null) {
    	  this.this$0.trackInfoArtist = trackInfo.artist;
    	  this.this$0.trackInfoAlbum = trackInfo.album;
    	  this.this$0.trackInfoYear = trackInfo.year;
      } else {
    	  this.this$0.trackInfoArtist = "";
    	  this.this$0.trackInfoAlbum = "";
    	  this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio102636.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio102636.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
