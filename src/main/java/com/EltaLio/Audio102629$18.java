/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast. Unlike the listener variant, access$5500 is called before the fields
 * are set.
 */
package com.EltaLio;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio102629$18 implements Runnable {
  final Audio102629 this$0;
  final AudioItem item;

  Audio102629$18(Audio102629 audio102629, AudioItem audioitem) {
    this$0 = audio102629;
    item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio102629.access$5300(this$0);
    Audio102629.access$5500(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio102629.access$5100(this$0);
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
