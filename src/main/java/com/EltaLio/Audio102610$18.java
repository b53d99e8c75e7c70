/*
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank. The steps match the null-info path of Audio102610$17, except that access$5500
 * is called before the fields are filled rather than after showingTrackInfo is set.
 */
package com.EltaLio;

final class Audio102610$18 implements Runnable {
  final Audio102610 outer;
  final AudioItem item;

        Audio102610$18(Audio102610 activity, AudioItem audioItem) {
                this.outer = activity;
                this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio102610.access$5300(this.outer);
            Audio102610.access$5500(this.outer);
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            Audio102610.access$5100(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
}
