/*
 * Shows the track-info dialog for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast; dialog 3 is removed first.
 */
package com.EltaLio;

final class Audio102628$18
  implements Runnable
{
  final Audio102628 this$0;
  final AudioItem val$item;
  
  Audio102628$18(Audio102628 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoFields();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoView();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
