package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network failure that carries the result parsed from the cached body of the same URL. The
 * original error is its cause.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError networkError, Object response) {
        super(networkError);
        this.response = response;
    }
}
