/*
 * Download callback for one item: on completion it hands the item and metadata to the outer
 * object, and on an error it only records the source URL for codes -3 and -1.
 */
package com.EltaLio;

final class TrackDownloadListener
        implements Downloader.DownloadListener2 {

    final Audio102650 outer;
    final AudioItem item;

    TrackDownloadListener(Audio102650 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackMetadata metadata) {
        outer.onMetadataDownloaded(item, metadata);
    }

    @Override
    public final void onError(String sourceUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: {
                // Remember the source of the failed download.
                outer.downloadErrorSource = sourceUrl;
                break;
            }
            // Other codes leave downloadErrorSource unchanged.
            default: {
                break;
            }
        }
    }
}
