/*
 * Download callback bound to one activity and track: it shows loaded metadata for that track and
 * keeps error HTML on the activity.
 */
package com.EltaLio;

final class Audio102628$16 implements Downloader.DownloadListener2 {
  final Audio102628 this$0;
  final AudioItem val$item;
  
  Audio102628$16(Audio102628 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackMetadata metadata)
  {
    this$0.showTrackInfo(val$item, metadata);
  }
  
  @Override
  public final void onTrackError(String html, int errorCode)
  {
    // Only codes -3 and -1 store the HTML; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}
