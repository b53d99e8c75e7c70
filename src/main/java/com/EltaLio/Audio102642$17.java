/*
 * Fills the Audio102642 track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the result or are blank when it is null.
 */
package com.EltaLio;

final class Audio102642$17
    implements TrackInfoListener
{

  final Audio102642 outer;
  final AudioItem item;

  Audio102642$17(Audio102642 audio1, AudioItem audioitem)
  {
    outer = audio1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfoViews();
    outer.trackInfoTitle = item.title;
    if(trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The Shoutcast field is blanked whatever the result.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoVisibility();
    outer.showingTrackInfo = true;
    outer.refreshTrackInfoViews();
    outer.showDialog(2);
  }
}
