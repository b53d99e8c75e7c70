package com.EltaLio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that no two PendingIntents of the app replace each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    /** A code not handed out before in this process. */
    public static int next() {
        // The first code is 1001; the atomic increment gives each caller, on any thread, its own
        // code.
        return lastId.incrementAndGet();
    }
}
