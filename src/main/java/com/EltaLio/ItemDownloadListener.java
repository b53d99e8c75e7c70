/*
 * Forwards download results for one audio item to the activity. Ready metadata is shown as track
 * info, error codes -3 and -1 record the failing URL in lastBadHtml, and other codes are ignored.
 */
package com.EltaLio;

final class ItemDownloadListener implements Downloader.DownloadListener2 {
  final Audio102268 activity;
  final AudioItem item;

  ItemDownloadListener(Audio102268 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemReady(TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = url;
    }
  }
}
