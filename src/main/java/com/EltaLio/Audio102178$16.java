/*
 * Passes a metadata download result for one AudioItem to the Audio102178 activity: a success shows
 * the track info, and status codes -1 or -3 keep the returned HTML.
 */
package com.EltaLio;

final class Audio102178$16 implements MetadataDownloader.DownloadListener2 {

  Audio102178$16(Audio102178 activity, AudioItem audioitem) {
    audio = activity;
    item = audioitem;
  }

  @Override
  public final void onSuccess(TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int statusCode) {
    if (statusCode == -3 || statusCode == -1) {
      audio.lastBadHtml = html;
    }
  }

  final Audio102178 audio;
  final AudioItem item;
}
