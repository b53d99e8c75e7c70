/*
 * Fills this$0's track-info fields from the item alone, then marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.EltaLio;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio102253 this$0;
	final AudioItem             item;
	
	ShowTrackInfoRunnable(Audio102253 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
        this.this$0.removeDialog(3);
        Audio102253.access$5300(this.this$0);
        Audio102253.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // No metadata is fetched here, so artist, album, year and shoutcast are always blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio102253.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
