/*
 * Sends an authenticated request and decodes the response body with Gson into the given class,
 * mapping field names through BenNamingStrategy and using caller-supplied deserializers. On a
 * connection or timeout failure it reads the cached entry for the URL and parses it with the same
 * method. When that parse succeeds, it returns a VolleyErrorWithCachedResponse carrying the
 * result, so the error listener can still use stale data.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {
    private final Gson _gson;
    private final Class<T> _clazz;

    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer<?>> customDeserializers,
                           AuthRequest.AuthInfo authInfo,
                           int method, String url, String requestBody,
                           Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        super(authInfo, method, url, requestBody, listener, errorListener);

        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingStrategy(new BenNamingStrategy());

        // Each deserializer is registered under the type it reports; the list must not be null, or
        // the loop throws.
        for (GsonCustomDeserializer<?> customDeserializer : customDeserializers) {
            builder.registerTypeAdapter(customDeserializer.getType(), customDeserializer);
        }

        _gson = builder.create();
        _clazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Only encoding and JSON syntax failures become ParseErrors; other runtime exceptions
            // propagate.
            return Response.success(_gson.fromJson(json, _clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError networkError) {
        // Only these two error types look in the cache; any other error is returned unchanged.
        if (networkError instanceof NoConnectionError
                || networkError instanceof TimeoutError) {
            // Fall back to a cached response when the network is unavailable
            Cache.Entry entry = getRequestQueue().getCache().get(getUrl());
            // With no cache entry, or an entry without data, the original error is returned.
            if (entry == null) return networkError;

            byte[] data = entry.data;
            if (data == null) return networkError;

            // The cached bytes are decoded with the charset from the cached headers, through the
            // same parse used for live responses.
            Response<T> response = parseNetworkResponse(new NetworkResponse(data, entry.responseHeaders));
            // A failed parse gives a response with a null result, so the original error is kept.
            if (response.result != null) {
                return new VolleyErrorWithCachedResponse(networkError, response.result);
            } else {
                return networkError;
            }
        } else {
            return networkError;
        }
    }
}
