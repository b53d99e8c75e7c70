/*
 * Reads the tags of a bundled asset track on a background thread with a MediaMetadataRetriever and
 * leaves the tag parsing to StreamInfoTask.readTags. A runtime failure gives fail(null, -2). On
 * every path the retriever is released and the descriptor closed.
 */
package com.EltaLio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's region of its underlying file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return fail(null, -2);
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Release errors are swallowed so the finally block still goes on to close the descriptor.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}
