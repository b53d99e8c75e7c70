package com.EltaLio;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {

    /** The track's info, or null when it could not be read. */
    void onTrackInfo(TrackInfo info);
}
