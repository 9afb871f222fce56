package com.ixlevan.usaclassicrock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new PendingIntent request code on each call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
