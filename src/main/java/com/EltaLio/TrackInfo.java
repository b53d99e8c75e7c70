package com.EltaLio;

/**
 * What is known of a track: its tags (title, artist, album, year) and, for a live stream, what
 * its server tells.
 */
public class TrackInfo extends TrackMetadata {

    /**
     * These start as empty strings, not null, until tags fill them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
