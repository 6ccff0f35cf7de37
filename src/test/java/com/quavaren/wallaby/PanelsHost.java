package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Serves files on 127.0.0.1 at the config URL's port (the config, feeds, Twitter's API), and
 * starts the app from its launcher with a config whose home feature is the one under test.
 */
public class PanelsHost {
    /**
     * Read on every request, so bodies served after start are answered too; serving a path again
     * replaces its body.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the handler adds from server threads. Each entry is the path plus ? and
     * the decoded query; for example, /a with raw query q=a%20b is logged as /a?q=a b.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer _server;
    private ActivityController<MainActivity> _controller;

    public static String url(String path) {
        Application app = RuntimeEnvironment.getApplication();
        return "http://127.0.0.1:" + Uri.parse(app.getString(R.string.settings_config_url)).getPort() + path;
    }

    /** Points twitter4j at this server; the same for every test, as twitter4j keeps its first configuration. */
    public static void pointTwitterHere() {
        // These are system properties that twitter4j reads for its endpoints; the REST base ends
        // in /1.1/, so timeline calls land under /1.1/.
        System.setProperty("twitter4j.restBaseURL", url("/1.1/"));
        System.setProperty("twitter4j.oauth2.tokenURL", url("/oauth2/token"));
        System.setProperty("twitter4j.oauth.requestTokenURL", url("/oauth/request_token"));
        System.setProperty("twitter4j.oauth.accessTokenURL", url("/oauth/access_token"));
        System.setProperty("twitter4j.oauth.authenticationURL", url("/oauth/authenticate"));
    }

    public void serve(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void start() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(url("/")).getPort()), 0);
        // The root context matches every path, and bodies are looked up in files at request time.
        _server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            requests.add(query != null ? path + "?" + Uri.decode(query) : path);
            byte[] body = files.get(path);
            // An unknown path gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        _server.start();
    }

    /** Starts the app with one home feature of the given type and settings, and the given apis. */
    public MainActivity launch(int type, String settings, String apis) throws Exception {
        // Settings and apis are pasted in raw, so each must already be valid JSON.
        serve("/config.json", "{\"status\": 1, \"features\": [{\"id\": 1, \"type\": " + type
                + ", \"name\": \"Panel\", \"display_type\": 0, \"order\": 1, \"settings\": " + settings
                + "}], \"apis\": " + apis + "}");
        start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        _controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = _controller.get();
        // Returns after about 5 s even if no content fragment has appeared.
        waitFor(() -> content(activity) != null);
        return activity;
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /** Lets the servers' answers arrive on the main looper until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each of the 200 rounds of 25 ms, so a condition already
        // true skips straight to the final idle.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // A final idle runs the work the last round posted, also after a timeout, which returns
        // without failing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        try {
            if (_controller != null) {
                _controller.pause().stop().destroy();
            }
        } finally {
            // The server stops even if tearing down the activity throws.
            if (_server != null) {
                _server.stop(0);
            }
        }
    }
}
