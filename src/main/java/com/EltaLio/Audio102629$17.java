/*
 * Removes dialog 3, fills the owner's trackInfo fields and shows dialog 2. Title and description
 * always come from the item; a null result blanks artist, album and year, and shoutcast is always
 * cleared.
 */
package com.EltaLio;

/** Fills in and shows the track info dialog once the track info arrives. */
final class Audio102629$17 implements TrackInfoListener {
  final Audio102629 this$0;
  final AudioItem item;

  Audio102629$17(Audio102629 audio102629, AudioItem audioitem) {
    this$0 = audio102629;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    Audio102629.access$5300(this$0);
    this$0.trackInfoTitle = item.title;
    if (trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio102629.access$5100(this$0);
    this$0.trackInfoShowing = true;
    Audio102629.access$5500(this$0);
    this$0.showDialog(2);
  }
}
