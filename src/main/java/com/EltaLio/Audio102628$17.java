/*
 * Once track info arrives, this fills the activity's track-info fields for the captured item and
 * opens dialog 2 after removing dialog 3. Title and description always come from the item, and a
 * null trackInfo leaves artist, album and year empty.
 */
package com.EltaLio;

final class Audio102628$17
  implements TrackInfoListener
{
  final Audio102628 this$0;
  final AudioItem val$item;
  
  Audio102628$17(Audio102628 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoFields();
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoView();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
