/*
 * A fallback that closes dialog 3, stops audio and opens dialog 2 with only the item's title and
 * description. It blanks artist, album, year and the shoutcast field.
 */
package com.EltaLio;

final
class Audio102626$18 implements Runnable {
	final Audio102626 owner;
	final AudioItem item;

	Audio102626$18(Audio102626 audio102626, AudioItem item) {
    owner = audio102626;
		this.item = item;
	}

	@Override
	public final void run() {
    owner.removeDialog(3);

    owner.stopAudio();
    owner.updateControls();
		owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
    owner.resetAudio();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
