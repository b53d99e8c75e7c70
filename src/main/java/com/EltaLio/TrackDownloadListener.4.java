package com.EltaLio;

final class TrackDownloadListener implements Downloader.DownloadListener2 {
    final Audio102623 audio;
    final AudioItem item;

    TrackDownloadListener(Audio102623 lAudio, AudioItem lItem) {
        audio = lAudio;
        item = lItem ;
    }
    @Override
    public final void onResult(TrackMetadata metadata) {
    	audio.onTrackMetadataDownloaded(item, metadata);
    }
    @Override
    public final void onError(String html, int status) {
    	// Only statuses -3 and -1 keep the returned HTML; other errors are ignored.
    	if (status == -3 || status == -1) {
        	audio.lastBadHtml = html;
    	}
    }

}
