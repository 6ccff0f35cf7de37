package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy for feeds, which can be large and slow: a longer timeout and one retry.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {
    public QuavaRenRetryPolicy() {
        // Each attempt waits 15000 ms. The one retry gets 30000 ms, because the timeout grows by
        // itself times the multiplier.
        super(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
