package com.EltaLio;

/**
 * Where a PlaylistManager is with its playlist. The name is stored in the manager's preferences
 * and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant changes the name that is stored and broadcast.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
