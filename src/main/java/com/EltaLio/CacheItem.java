package com.EltaLio;

/**
 * What the cache knows of one track: its file, whether the file is downloaded, its size, where
 * playback was, and its state as the list shows it.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance for every unknown track; copy() it before changing its public fields, or
     * every unknown track changes with it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache directory; "" before a download was planned. */
    public String fileName = "";
    public boolean downloaded;
    /** In bytes. */
    public int size;
    /** Where playback was, in milliseconds. */
    public int position;

    /** The item that stands for a track the cache does not know. */
    public static CacheItem getEmptyItem() {
        return EMPTY;
    }

    /**
     * A field-by-field copy; the file name string is shared, which is harmless as strings cannot
     * change.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.fileName = fileName;
        copy.downloaded = downloaded;
        copy.size = size;
        copy.position = position;
        return copy;
    }
}
