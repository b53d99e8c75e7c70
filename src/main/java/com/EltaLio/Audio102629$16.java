/*
 * Passes downloaded metadata for one AudioItem back to its Audio102629 owner and keeps the raw
 * response for result codes -3 and -1.
 */
package com.EltaLio;

/** Receives the downloaded track metadata. */
final class Audio102629$16 implements TrackMetadataDownloader.DownloadListener2 {
  final Audio102629 this$0;
  final AudioItem item;

  Audio102629$16(Audio102629 audio102629, AudioItem audioitem) {
    this$0 = audio102629;
    item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    Audio102629.access$3300(this$0, item, trackmetadata);
  }

  @Override
  public final void onResponse(String response, int code) {
    if (code == -3 || code == -1) {
      // Keep the response for these result codes.
      this$0.lastBadHtml = response;
    }
  }
}
