package com.EltaLio;

/**
 * What a live stream's server tells about it: whether it is on air, its listeners, bit rate and
 * the song it plays.
 */
public class TrackMetadata {

    /**
     * Every caller of empty() shares this object, so a change to its public fields shows for all
     * of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 while the stream is on air, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private: only classes in this package set it; starts as "" so getSongTitle needs no
     * null check.
     */
    String songTitle = "";

    /** The one instance that stands for "nothing known". */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song being played, or "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
