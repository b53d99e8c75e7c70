package com.EltaLio;

import java.util.Locale;

/**
 * Formats a play position for the music controls.
 */
public class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; a negative time shows as 0:00. */
    public static String format(long millis) {
        // Zero or negative gives 0 seconds; fractions drop, so 1999 shows 0:01 and 3725000 shows
        // 1:02:05.
        long seconds = millis > 0 ? millis / 1000 : 0;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
