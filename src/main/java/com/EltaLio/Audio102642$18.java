/*
 * Does the same update as the track-info listener given no result: removes dialog 3, shows the
 * item's title and description with artist, album, year and Shoutcast blank, then shows dialog 2.
 */
package com.EltaLio;

final class Audio102642$18
    implements Runnable
{

  final Audio102642 outer;
  final AudioItem item;

  Audio102642$18(Audio102642 audio1, AudioItem audioitem)
  {
    outer = audio1;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfoViews();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoVisibility();
    outer.showingTrackInfo = true;
    outer.refreshTrackInfoViews();
    outer.showDialog(2);
  }
}
