/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever on the task's
 * background thread and returns them as a TrackInfo for TrackInfoTask to deliver. A
 * RuntimeException while opening or reading becomes fail(uri, -2), so the listener hears onError,
 * and the retriever is released on every path.
 */
package com.EltaLio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track in a file or on the web.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return fail(uri, -2);
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" and a present one is trimmed, so the fields readTags sets are
        // never null.
        return value != null ? value.trim() : "";
    }
}
