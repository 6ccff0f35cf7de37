/*
 * Sends an XmlRequest through the app's OkHttp-backed Volley queue to a local server serving a
 * small RSS feed, then checks the values a GenericXmlItemHandler pulls from each item. fetch adds
 * the request, then polls while idling the main looper, where the response is delivered, and
 * returns the parsed rows. setUp and tearDown give each test its own server on a free port and its
 * own queue.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class XmlRequestTest {
    /**
     * Item one has an enclosure and two media:content elements, of which only the one with medium
     * "image" should match IMAGE. Item two has a CDATA title holding an ampersand, plus an author.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
            + "<title>Channel</title>"
            + "<item><title>First</title><enclosure url=\"http://a/1.mp3\" type=\"audio/mpeg\"/>"
            + "<media:content medium=\"video\" url=\"http://a/v.mp4\"/><media:content medium=\"image\" url=\"http://a/1.jpg\"/></item>"
            + "<item><title><![CDATA[Second & more]]></title><author>Ann</author></item>"
            + "</channel></rss>";

    private static final ValueIdentifier TITLE = new ValueIdentifier("title", false);
    private static final ValueIdentifier ENCLOSURE = new ValueIdentifier("enclosure", "url", false);
    private static final ValueIdentifier IMAGE = new ValueIdentifier("media:content", "medium", "image", "url", false);
    private static final ValueIdentifier AUTHOR = new ValueIdentifier("author", false);

    private HttpServer _server;
    private String _url;
    private RequestQueue _queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below into the feed URL, so
        // no bind retry is needed.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/feed", exchange -> {
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/feed";
        _queue = QuavaRenVolley.newOkHttpRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops the queue's dispatch threads before the server goes away.
        _queue.stop();
        _server.stop(0);
    }

    @Test
    public void parsesEachItemsValuesIncludingAttributes() throws Exception {
        List<List<String>> items = fetch(new AtomicReference<>());

        assertEquals(2, items.size());
        // The test expects any value an item lacks to come back as an empty string rather than
        // null, as the missing author shows here.
        assertEquals(Arrays.asList("First", "http://a/1.mp3", "http://a/1.jpg", ""), items.get(0));
        // The CDATA title is expected as plain text, with its ampersand unescaped.
        assertEquals(Arrays.asList("Second & more", "", "", "Ann"), items.get(1));
    }

    /**
     * The error reference receives any Volley error, which ends the wait early; the result is then
     * null.
     */
    private List<List<String>> fetch(AtomicReference<Object> error) throws InterruptedException {
        AtomicReference<List<List<String>>> result = new AtomicReference<>();
        XmlItemHandler handler = new GenericXmlItemHandler("item", Arrays.asList(TITLE, ENCLOSURE, IMAGE, AUTHOR));
        _queue.add(new XmlRequest<List<List<String>>>(Request.Method.GET, _url, handler, result::set, error::set) {
            @Override
            protected List<List<String>> createFromXmlHandler(XmlItemHandler h) {
                List<List<String>> items = new ArrayList<>();
                for (int i = 0; i < h.size(); i++) {
                    items.add(Arrays.asList(h.getValueForIndex(i, TITLE), h.getValueForIndex(i, ENCLOSURE),
                            h.getValueForIndex(i, IMAGE), h.getValueForIndex(i, AUTHOR)));
                }
                return items;
            }
        });
        // Waits up to 500 rounds of 10 ms real sleep, idling the main looper each time so a posted
        // response or error can run. On timeout it returns null.
        for (int i = 0; i < 500 && result.get() == null && error.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }
}
