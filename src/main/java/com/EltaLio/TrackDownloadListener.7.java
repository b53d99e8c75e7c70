/*
 * Passes one AudioItem's track-metadata download results to its Audio102638 owner: metadata goes
 * to showTrackInfo, and the raw response is kept in lastBadHtml when the code is -3 or -1.
 */
package com.EltaLio;

final class TrackDownloadListener implements TrackMetadataDownloader.DownloadListener2 {
    // Fields
    final Audio102638 owner;
    final AudioItem item;

    // Constructor
    TrackDownloadListener(Audio102638 adapter, AudioItem audioItem) {
        this.owner = adapter;
        this.item = audioItem;
    }

    // Methods

    @Override
    public final void onTrackMetadata(TrackMetadata meta) {
        Audio102638.showTrackInfo(this.owner, this.item, meta);
    }

    @Override
    public final void onResponse(String html, int httpCode) {
        if (httpCode == -3 || httpCode == -1) owner.lastBadHtml = html;
    }
}
