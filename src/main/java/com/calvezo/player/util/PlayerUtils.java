/*
 * Formats a playback position in milliseconds as H:MM:SS.
 */
package com.calvezo.player.util;

import java.util.Locale;

public final class PlayerUtils {

    private PlayerUtils() {
    }

    /**
     * @return the time as H:MM:SS, e.g. 3725000 gives "1:02:05".
     */
    public static String toTime(final int millis) {
        // Integer division drops the milliseconds, so 3725999 also gives "1:02:05". Hours do not
        // wrap: 90000000 gives "25:00:00".
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
