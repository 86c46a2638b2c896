/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/** Formats a playback time. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss"; negative times show as "0:00". */
    public static String format(long millis) {
        long seconds = millis < 0 ? 0 : millis / 1000;
        long s = seconds % 60;
        // Minutes are not wrapped into hours, e.g. 3725000 ms gives 3725 s, that is 62 min and 5
        // s, so "62:05".
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
