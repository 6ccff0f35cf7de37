/*
 * Builds Volley request queues whose network layer runs on OkHttp, each with a disk cache in the
 * app's cache folder, and hands out one process-wide bitmap cache for image loading. Every queue
 * shares one lazily built OkHttpClient whose cookie jar keeps cookies in memory and accepts all of
 * them. A cookie set in a response therefore goes out on later requests from any queue.
 * OkHttpStack turns each Volley request into an OkHttp call with that request's timeout, then
 * turns the OkHttp response back into Volley's HttpResponse.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Volley set up for the app: request queues whose network is OkHttp with one cookie store, and
 * one memory cache for images.
 */
public class QuavaRenVolley {
    private static final String CACHE_DIR = "volley";
    /**
     * 10 MiB, i.e. 10,485,760 bytes, per disk cache.
     */
    private static final int DISK_CACHE_BYTES = 10 * 1024 * 1024;

    private static OkHttpClient __client;
    private static BitmapLruCache __imageCache;

    private QuavaRenVolley() {
    }

    /**
     * A started queue with a disk cache in the app's cache folder.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        // Each call builds a new queue and a new DiskBasedCache object over the same folder, while
        // the HTTP client is shared.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, DISK_CACHE_BYTES),
                new BasicNetwork(new OkHttpStack(getClient())));
        // Started here, so callers can add requests right away.
        queue.start();
        return queue;
    }

    /**
     * The one image cache of the process, sized to an eighth of the heap.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__imageCache == null) {
            // The LRU limit is in kilobytes: a 256 MiB heap gives 268,435,456 / 1024 / 8 = 32,768
            // KB.
            __imageCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }
        return __imageCache;
    }

    private static synchronized OkHttpClient getClient() {
        if (__client == null) {
            // A null store makes CookieManager use its default in-memory store, so cookies last
            // only while the process lives.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            __client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
        }
        return __client;
    }

    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapLruCache(int maxKilobytes) {
            super(maxKilobytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bitmaps are counted in kilobytes to match the cache's limit, e.g. 1000 x 1000
            // ARGB_8888 pixels are 4,000,000 bytes, or 3,906 KB.
            return value.getByteCount() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * Runs Volley requests through OkHttp, with each request's own timeout.
     */
    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            int timeoutMs = request.getTimeoutMs();
            // newBuilder shares the base client's connection pool and cookie jar; only the three
            // timeouts change, taken from the request's retry policy.
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Additional headers come second and header() replaces by name, so they win over the
            // request's own headers of the same name.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            RequestBody requestBody = body == null ? null
                    : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
            switch (request.getMethod()) {
                // Posts only when there is a body; otherwise the builder's default method, GET,
                // stays.
                case Request.Method.DEPRECATED_GET_OR_POST:
                    if (requestBody != null) builder.post(requestBody);
                    break;
                case Request.Method.GET:
                    builder.get();
                    break;
                case Request.Method.DELETE:
                    builder.delete(requestBody);
                    break;
                case Request.Method.POST:
                    // OkHttp rejects POST, PUT and PATCH without a body, so a missing one becomes
                    // an empty body of the request's content type.
                    builder.post(orEmpty(requestBody, request));
                    break;
                case Request.Method.PUT:
                    builder.put(orEmpty(requestBody, request));
                    break;
                case Request.Method.PATCH:
                    builder.patch(orEmpty(requestBody, request));
                    break;
                case Request.Method.HEAD:
                    builder.head();
                    break;
                case Request.Method.OPTIONS:
                    builder.method("OPTIONS", null);
                    break;
                case Request.Method.TRACE:
                    builder.method("TRACE", null);
                    break;
                default:
                    throw new IllegalStateException("Unknown method type.");
            }

            okhttp3.Response response = client.newCall(builder.build()).execute();

            List<Header> headers = new ArrayList<>();
            // Headers are copied one by one in order, so repeated names such as Set-Cookie stay
            // separate entries.
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new Header(response.headers().name(i), response.headers().value(i)));
            }

            ResponseBody responseBody = response.body();
            // Without a body the response carries only the status and headers.
            if (responseBody == null) {
                return new HttpResponse(response.code(), headers);
            }
            return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(),
                    responseBody.byteStream());
        }

        private static RequestBody orEmpty(RequestBody body, Request<?> request) {
            return body != null ? body
                    : RequestBody.create(MediaType.parse(request.getBodyContentType()), new byte[0]);
        }
    }
}
