package com.EltaLio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listener's audio settings, kept in the app's preferences.
 */
public class PodcastPreferences {

    static final String PREFS_NAME = "com.EltaLio.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The player type the listener chose; STREAM when none is stored or the name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
