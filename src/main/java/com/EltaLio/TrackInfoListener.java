package com.EltaLio;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {

    /** The track's info, or null when it could not be read. */
    void onTrackInfo(TrackInfo info);

    /**
     * The lookup failed: uri is what was looked up (null for an asset), code -1 when the answer
     * was no status page, -3 when no answer came, -2 when the track's tags can't be read. A
     * listener that does not take failures apart hears of one as no info.
     */
    default void onError(String uri, int code) {
        // An implementer that overrides only onTrackInfo must take a null info as the failure
        // case.
        onTrackInfo(null);
    }
}
