/*
 * A Volley request whose result is the caller's own SAX handler, after the reply body has been
 * parsed into it. Parsing runs in parseNetworkResponse on a Volley worker thread, and delivery
 * runs in deliverResponse. cancel clears the listener under a lock, so a reply that was already
 * parsed is dropped rather than delivered.
 */
package com.quavaren.registration;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * Sends a request to the loyalty service (POSTing the XML body, if any) and parses the XML reply
 * with a namespace-aware SAX parser into the given handler, which is then delivered.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {
	private final String _body;
	private final DefaultHandler _handler;
	private final Object _lock = new Object();
	private Response.Listener<DefaultHandler> _listener;

	public TritonXmlRequest(int method, String url, String body, DefaultHandler handler,
			Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_body = body;
		_handler = handler;
		_listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		// A null body sends no request body.
		return _body != null ? _body.getBytes(StandardCharsets.UTF_8) : null;
	}

	@Override
	protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Locking the handler keeps two requests that share one handler from parsing into it
			// at the same time.
			synchronized (_handler) {
				// The parser reads raw bytes and takes the encoding from the XML itself.
				factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(response.data)), _handler);
			}
			return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, whether parser setup or malformed XML, reaches the error listener as a
			// ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		// _lock guards _listener between cancel on one thread and delivery on another.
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
