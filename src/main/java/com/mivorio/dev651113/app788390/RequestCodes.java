package com.mivorio.dev651113.app788390;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match an earlier one: PendingIntents are matched
 * on action, component and request code but not on extras.
 */
final class RequestCodes
{
    /** Starts above the fixed request codes (1, 2, 3 and 50). */
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes()
    {
    }

    static int next()
    {
        return last.incrementAndGet();
    }
}
