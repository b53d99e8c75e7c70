/*
 * Fills the Audio101569 track-info fields when info arrives for one track, then sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3. Title and description always come
 * from the stored track. Artist, album and year come from the info, or are empty strings when it
 * is null, and the shoutcast field is always cleared.
 */
package com.EltaLio;

final class Audio101569$17 implements TrackInfoListener {

   final Audio101569 outer;
   final AudioItem track;

   Audio101569$17(Audio101569 audio, AudioItem item) {
      this.outer = audio;
      this.track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audio101569.access$5300(this.outer);
      this.outer.trackInfoTitle = this.track.title;
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.track.description;
      Audio101569.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio101569.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
