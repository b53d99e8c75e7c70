/*
 * Receives track info for one AudioItem and displays it in the activity. It removes dialog 3,
 * fills the trackInfo fields from the item and the TrackInfo, sets showingTrackInfo, and then
 * shows dialog 2.
 */
package com.EltaLio;

final class Audio102610$17 implements TrackInfoListener {
  final Audio102610 outer;
  final AudioItem item;

        Audio102610$17(Audio102610 activity, AudioItem audioItem) {
                this.outer = activity;
                this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            Audio102610.access$5300(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            // A null TrackInfo still opens the dialog. Artist, album and year are left blank,
            // while the title and description come from the item.
            if (trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }

            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio102610.access$5100(this.outer);
            this.outer.showingTrackInfo = true;
            Audio102610.access$5500(this.outer);
            this.outer.showDialog(2);
        }
}
