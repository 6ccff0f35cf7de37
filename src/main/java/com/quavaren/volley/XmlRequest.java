package com.quavaren.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches an XML document, SAX-parses it with an XmlItemHandler and builds the result from the
 * handler in createFromXmlHandler, all on the network thread. When the network is unreachable and
 * the URL has a cached body, the error carries the result parsed from that body.
 */
public abstract class XmlRequest<T> extends Request<T> {
    private final XmlItemHandler _handler;
    private final Object _lock = new Object();
    private Response.Listener<T> _listener;
    private RequestQueue _requestQueue;

    public XmlRequest(int method, String url, XmlItemHandler handler, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    /**
     * Runs under the handler lock right after the parse. It must copy out what it needs before
     * another parse resets the handler.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler xmlItemHandler);

    /**
     * Parses an XML body into handler. Without namespaces, handlers see prefixed names
     * ("media:content") as the qName; with them, the local name is set.
     */
    static void parse(byte[] data, DefaultHandler handler, boolean namespaceAware) throws Exception {
        // A new factory on each call, so parses on different threads share no parser.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(data)), handler);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T result;
            // the handler is reset by each parse, which a cache fallback may start again
            synchronized (_handler) {
                // Without namespaces, so XmlItemHandler sees prefixed qNames such as
                // "media:content".
                parse(response.data, _handler, false);
                result = createFromXmlHandler(_handler);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any parse or build failure becomes a ParseError with a null result, including one
            // from a cached body.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError networkError) {
        // Only connection failures and timeouts fall back to the cache; server errors come through
        // as they are.
        Cache.Entry entry = cachedEntryForError(this, _requestQueue, networkError);
        if (entry != null) {
            // Parsed by the same path as a live reply, so the result has the same form.
            Response<T> cached = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
            if (cached.result != null) {
                return new VolleyErrorWithCachedResponse(networkError, cached.result);
            }
        }
        return networkError;
    }

    /**
     * The cached entry of the request's URL, when the error is a connection failure or a timeout
     * and the entry has a body; else null.
     */
    static Cache.Entry cachedEntryForError(Request<?> request, RequestQueue queue, VolleyError networkError) {
        // A null queue means the request was never added to one, so there is no cache to read.
        if (!(networkError instanceof NoConnectionError || networkError instanceof TimeoutError)
                || queue == null) {
            return null;
        }
        // There is no expiry check: any stored body for the URL counts, however old.
        Cache.Entry entry = queue.getCache().get(request.getCacheKey());
        return entry != null && entry.data != null ? entry : null;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cleared under the same lock deliverResponse reads it under, so a cancel and a delivery
        // on different threads see one value.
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
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
