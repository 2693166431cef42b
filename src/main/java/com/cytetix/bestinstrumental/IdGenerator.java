/*
 * A counter starting at 0: each call returns one more than the last, and the first call returns 1.
 */
package com.cytetix.bestinstrumental;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Every call gives a new value, from any thread, so no two
 * PendingIntents made with them match each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
