/*
 * Renders milliseconds as m:ss, or as h:mm:ss from one hour on.
 */
package com.cydevia.laguseventeen;

import java.util.Locale;

public class TimeFormat {

    /**
     * Example: 5000 gives "0:05", 754000 "12:34", 3723000 "1:02:03". A negative time shows "0:00".
     */
    public static String format(final int milliseconds) {
        // Negative input clamps to zero, and the division drops leftover milliseconds, so 1999
        // gives "0:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
