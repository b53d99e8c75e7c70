/*
 * A listener bound to one AudioItem that passes loaded track metadata to the owner's showTrackInfo
 * and keeps the text of some messages in owner.lastErrorUrl.
 */
package com.EltaLio;

final
class Audio102626$16
  implements TrackDownloader.DownloadListener2 {
	final Audio102626 owner;
  final AudioItem item;

  Audio102626$16(
    Audio102626 audio102626, AudioItem item
  ) {
		owner = audio102626;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(
    TrackMetadata trackMetadata
  ) {
    owner.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onMessage(String message, int messageType) {
    // Only messages with type -3 or -1 are remembered
    if (messageType == -3 ||
      messageType == -1
    ) {
      // A later matching message overwrites the earlier one, and messages of other types are
      // dropped.
      owner.lastErrorUrl = message;
    }
  }
}
