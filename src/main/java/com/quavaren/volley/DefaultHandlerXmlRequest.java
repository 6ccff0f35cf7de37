/*
 * Issues a GET for an XML document, parses the body with a namespace-aware SAX parser into the
 * caller's handler, and delivers that same handler as the result. If the request fails with no
 * connection or a timeout and the queue's cache holds a body for the URL, that body is parsed the
 * same way. The handler then arrives inside a VolleyErrorWithCachedResponse through the error
 * listener. Cancelling drops the listener, so no late result is delivered.
 */
package com.quavaren.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.xml.sax.helpers.DefaultHandler;

/**
 * GETs an XML document, parses it with a namespace-aware SAX parser into the given handler (which
 * sees local names) and delivers that same handler. Offline, a cached body is parsed instead and
 * comes as a VolleyErrorWithCachedResponse.
 */
public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {
    private final DefaultHandler _handler;
    private final Object _lock = new Object();
    private Response.Listener<DefaultHandler> _listener;
    private RequestQueue _requestQueue;

    public DefaultHandlerXmlRequest(String url, DefaultHandler handler,
                                    Response.Listener<DefaultHandler> listener,
                                    Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        try {
            // The handler is both the parse target and the result, so parses into one shared
            // handler run one at a time.
            synchronized (_handler) {
                XmlRequest.parse(response.data, _handler, true);
            }
            // Cache headers come from the response so Volley can store the body that the offline
            // fallback reads later.
            return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError networkError) {
        // Null unless the error is a connection failure or timeout, the queue has been set and the
        // cached entry has data.
        Cache.Entry entry = XmlRequest.cachedEntryForError(this, _requestQueue, networkError);
        if (entry != null) {
            Response<DefaultHandler> cached = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
            // A failed parse gives a null result, and then the plain network error is passed on.
            if (cached.result != null) {
                return new VolleyErrorWithCachedResponse(networkError, cached.result);
            }
        }
        return networkError;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (_lock) {
            _listener = null;
        }
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        Response.Listener<DefaultHandler> listener;
        synchronized (_lock) {
            listener = _listener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
