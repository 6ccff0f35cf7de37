/*
 * Sends a request with an optional UTF-8 body and, when it has an AuthInfo, an HTTP basic
 * Authorization header built from the user name and password. The queue that Volley assigns is
 * kept so subclasses can reach it. On cancel the response listener is dropped, so a response
 * parsed after cancellation reaches no one. Subclasses supply the parsing, and delivery here only
 * hands the result to the listener if it is still set.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends HTTP basic authentication when it has an AuthInfo, and an optional body.
 * It keeps its queue so that subclasses can reach the queue's cache.
 */
public abstract class AuthRequest<T> extends Request<T> {
    private final AuthInfo _authInfo;
    private final String _requestBody;
    /**
     * Guards _listener, which cancel clears and deliverResponse reads, possibly on different
     * threads.
     */
    private final Object _lock = new Object();
    private Response.Listener<T> _listener;
    private RequestQueue _requestQueue;

    /**
     * The user name and password of the server's basic authentication.
     */
    public static class AuthInfo {
        public final String username;
        public final String password;

        public AuthInfo(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public AuthRequest(AuthInfo authInfo, int method, String url, String requestBody,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
        _requestBody = requestBody;
        _listener = listener;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    protected RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (_authInfo == null) {
            return super.getHeaders();
        }
        // Copied into a new map because the base class returns an unmodifiable empty map by
        // default.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        String credentials = _authInfo.username + ":" + _authInfo.password;
        // E.g. user "u" and password "p" give "u:p", sent as "Basic dTpw"; NO_WRAP keeps a line
        // break out of the header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(
                credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body means the request sends none.
        return _requestBody == null ? null : _requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (_lock) {
            _listener = null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        Response.Listener<T> listener;
        synchronized (_lock) {
            listener = _listener;
        }
        // The listener is called outside the lock, and it is null once the request has been
        // cancelled.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
