package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quavaren.media.service.MediaService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test host for the audio screens: files served on 127.0.0.1:8642 (where settings_config_url
 * points), MediaService and DownloadService bound as the app binds them, and MainActivity started
 * on a config.
 */
class AudioTestHost implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:8642/";

    final Map<String, byte[]> files = new HashMap<>();
    final ServiceController<MediaService> media;
    final ServiceController<DownloadService> downloads;
    private final HttpServer _server;

    AudioTestHost(String configJson) throws Exception {
        files.put("/config.json", configJson.getBytes(StandardCharsets.UTF_8));
        _server = HttpServer.create();
        for (int i = 0; ; i++) {
            try {
                _server.bind(new InetSocketAddress("127.0.0.1", 8642), 0);
                break;
            } catch (java.net.BindException e) {
                // another test run on this machine holds the port for a while
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/live.mp3", exchange -> {
            exchange.getResponseHeaders().add("icy-metaint", "4000");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                streamIcy(out);
            } catch (Exception e) {
                // the player went away
            }
        });
        _server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        _server.start();

        Application app = RuntimeEnvironment.getApplication();
        media = Robolectric.buildService(MediaService.class).create();
        Intent mediaIntent = new Intent(app, MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
                new ComponentName(app, MediaService.class), media.get().onBind(mediaIntent));
        downloads = Robolectric.buildService(DownloadService.class).create();
        Intent downloadIntent = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(downloadIntent,
                new ComponentName(app, DownloadService.class), downloads.get().onBind(downloadIntent));
    }

    /** A feature entry of the config. */
    static String feature(int id, int type, int displayType, String name, String settings) {
        return "{\"id\":" + id + ",\"type\":" + type + ",\"display_type\":" + displayType + ",\"name\":\"" + name +
                "\",\"settings\":" + settings + "}";
    }

    static String config(String... features) {
        return "{\"settings\":{\"store_url\":\"http://127.0.0.1:8642/store\"},\"features\":[" +
                String.join(",", features) + "]}";
    }

    MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = activity.findViewById(R.id.mainProgress);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds (or about 20 s pass). */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The data of the next intent that started MediaService, or null. */
    static Intent nextMediaServiceStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName()) && intent.getData() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the next start of MediaService to the bound service, as the system would. */
    Intent deliverMediaServiceStart() {
        Intent start = nextMediaServiceStart();
        media.withIntent(start).startCommand(0, 1);
        return start;
    }

    /** A live MP3 stream of silent frames whose ICY title is "Live Artist - Live Title". */
    private static void streamIcy(OutputStream out) throws Exception {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        byte[] audio = new byte[4000];
        byte[] text = "StreamTitle='Live Artist - Live Title';".getBytes(StandardCharsets.UTF_8);
        byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
        meta[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, meta, 1, text.length);
        for (long sent = 0, block = 0; ; block++) {
            for (int i = 0; i < audio.length; i++, sent++) {
                audio[i] = frame[(int) (sent % frame.length)];
            }
            out.write(audio);
            out.write(meta);
            out.flush();
            if (block > 40) {
                Thread.sleep(20);
            }
        }
    }

    @Override
    public void close() {
        media.destroy();
        _server.stop(0);
    }
}
