/*
 * Turns a playback position in milliseconds into a minutes-and-seconds label for display.
 */
package com.cytetix.bestinstrumental;

import java.util.Locale;

/** Formats playback times, which are in milliseconds, as minutes and seconds. */
public class TimeFormat {

    /** "m:ss": minutes without padding, seconds as two digits, so 0 gives "0:00" and 75000 "1:15". */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 still gives 75 seconds and
        // "1:15".
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device's locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
