package com.EltaLio;

import android.content.Context;

/**
 * The listener's audio settings.
 */
public class PodcastPreferences {

    /** The player type: STREAM, the one the app offers. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
