package com.cydevia.laguseventeen;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    /**
     * A new code on each call, so PendingIntents made with flags 0 are never reused by mistake.
     */
    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
