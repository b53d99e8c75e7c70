/*
 * Listens for one Downloader request about a single AudioItem: downloaded metadata is shown
 * through the Audio102642 instance, and some error results store the returned text on that
 * instance.
 */
package com.EltaLio;

final class Audio102642$16 implements Downloader.DownloadListener2
{
  final Audio102642 outer;
  final AudioItem item;

  Audio102642$16(Audio102642 audio1, AudioItem audioitem)
  {
    outer = audio1;
    item = audioitem;
  }

  @Override
  public final void onDownloaded(TrackMetadata trackmetadata)
  {
    outer.showTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 store the text in lastLoadedHtml; any other code is ignored.
    if(-3 == i || -1 == i)
    {
      outer.lastLoadedHtml = s;
      return;
    }
  }
}
