/*
 * Hands out distinct PendingIntent request codes from one counter shared by the whole process.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on every call. */
public final class RequestCodeGenerator {

    // Seeded from the clock so that codes do not repeat those of an earlier run of the process,
    // whose PendingIntents the system may still hold.
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never get the same code; past
        // Integer.MAX_VALUE the counter wraps to negative values.
        return NEXT.getAndIncrement();
    }
}
