/*
 * Sets up everything the audio tests need in one object. A local HTTP server on the fixed port the
 * app's config points to serves the files map plus an endless ICY MP3 stream. A fake MP3 decoder
 * is registered, and MediaService and DownloadService are created and bound through the shadow
 * application. routeControllerCommands patches the media session by reflection, so controller
 * commands reach the service's session callback and session metadata reaches the
 * SessionMediaController shadows. Tests call startMain to launch the activity, waitFor to idle
 * until a condition holds, and nextServiceStart or deliverMediaServiceStart to read service
 * starts. Hosts must not overlap, since each one binds the same fixed port.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import com.quavaren.media.service.MediaService;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test host for the audio screens: files served on 127.0.0.1:8642 (where settings_config_url
 * points), MediaService and DownloadService bound as the app binds them, and MainActivity started
 * on a config.
 */
class AudioTestHost implements AutoCloseable {
    /**
     * The base of every URL served, matching the port the constructor binds.
     */
    static final String BASE = "http://127.0.0.1:8642/";

    /**
     * Maps a request path to its response body. It is read on each request, so entries can be
     * added after construction.
     */
    final Map<String, byte[]> files = new HashMap<>();
    final ServiceController<MediaService> media;
    final ServiceController<DownloadService> downloads;
    private final HttpServer _server;
    private ActivityController<MainActivity> _main;

    AudioTestHost(String configJson) throws Exception {
        files.put("/config.json", configJson.getBytes(StandardCharsets.UTF_8));
        _server = HttpServer.create();
        // Binding is retried every 100 ms. After the 300th retry, about 30 s, the BindException is
        // rethrown.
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
        // A cached pool gives the endless /live.mp3 handler its own thread, so it does not block
        // other requests such as the config or the feeds.
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/live.mp3", exchange -> {
            // icy-metaint tells the client that a metadata block follows every 4000 audio bytes,
            // which is the chunk size streamIcy writes between blocks.
            exchange.getResponseHeaders().add("icy-metaint", "4000");
            // Length 0 means a chunked body of unknown length, which the stream needs because it
            // never ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                streamIcy(out);
            } catch (Exception e) {
                // the player went away
            }
        });
        // The longest matching context wins, so this handler catches every path except /live.mp3.
        // An unknown path gets a 404 with length -1, meaning no body.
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
        // Robolectric has no audio decoders: one that outputs nothing stands in for the device's MP3 decoder.
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> { }));
        // The service is created but not started; a start reaches it only through
        // deliverMediaServiceStart.
        media = Robolectric.buildService(MediaService.class).create();
        // Patches the session inside the created service before any activity binds to it.
        routeControllerCommands(media.get());
        Intent mediaIntent = new Intent(app, MediaService.class);
        // Makes bindService for this intent connect to the created service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
                new ComponentName(app, MediaService.class), media.get().onBind(mediaIntent));
        downloads = Robolectric.buildService(DownloadService.class).create();
        Intent downloadIntent = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(downloadIntent,
                new ComponentName(app, DownloadService.class), downloads.get().onBind(downloadIntent));
    }

    /** A feature entry of the config. */
    static String feature(int id, int type, int displayType, String name, String settings) {
        // Built by plain concatenation, so the name must hold no quote and settings must already
        // be valid JSON.
        return "{\"id\":" + id + ",\"type\":" + type + ",\"display_type\":" + displayType + ",\"name\":\"" + name +
                "\",\"settings\":" + settings + "}";
    }

    static String config(String... features) {
        // The fixed store_url points at the local server. The features are joined into the
        // features array in the order given.
        return "{\"settings\":{\"store_url\":\"http://127.0.0.1:8642/store\"},\"features\":[" +
                String.join(",", features) + "]}";
    }

    /** Robolectric's MediaController, given the session's metadata as the system would give it (see below). */
    @Implements(MediaController.class)
    public static class SessionMediaController extends ShadowMediaController {
        /**
         * Holds every shadow that registered a callback. The field is static, so
         * routeControllerCommands clears it, along with the metadata, for each new host.
         */
        private static final List<SessionMediaController> __registered = new ArrayList<>();
        private static MediaMetadata __metadata;

        @Implementation
        @Override
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            // Remembers this shadow so that publish can reach its callbacks.
            __registered.add(this);
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // Returns the last published metadata for every controller, instead of the shadow's
            // own value.
            return __metadata;
        }

        static void publish(MediaMetadata metadata) {
            __metadata = metadata;
            // Iterates over copies, so callbacks may register or unregister while they are being
            // notified.
            for (SessionMediaController controller : new ArrayList<>(__registered)) {
                for (MediaController.Callback callback : new ArrayList<>(controller.getCallbacks())) {
                    callback.onMetadataChanged(metadata);
                }
            }
        }
    }

    /**
     * Robolectric's media session service drops what controllers send (commands, transport
     * controls) and the session's metadata; as the system would, this hands the first to the
     * session's callback and the second to the controllers.
     */
    private static void routeControllerCommands(MediaService service) throws Exception {
        // Reads the service's private _mediaSession field and unwraps the framework MediaSession
        // from it.
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service, "_mediaSession"))
                .getMediaSession();
        SessionMediaController.__registered.clear();
        SessionMediaController.__metadata = null;
        Object sessionBinder = ReflectionHelpers.getField(session, "mBinder");
        Class<?> iSession = Class.forName("android.media.session.ISession");
        // Wraps the session's binder. Each call still goes to the original, but setMetadata first
        // publishes its metadata to the shadows.
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(iSession.getClassLoader(),
                new Class<?>[]{iSession}, (proxy, method, args) -> {
                    if (method.getName().equals("setMetadata")) {
                        SessionMediaController.publish((MediaMetadata) args[0]);
                    }
                    return method.invoke(sessionBinder, args);
                }));
        MediaSession.Token token = session.getSessionToken();
        Object binder = ReflectionHelpers.getField(token, "mBinder");
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        Class<?> controller = Class.forName("android.media.session.ISessionController");
        // Wraps the token's binder, which controllers call. The proxy turns each call into the
        // session callback method of the matching name.
        ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(controller.getClassLoader(),
                new Class<?>[]{controller}, (proxy, method, args) -> {
                    // Maps the controller call to a callback name: sendCommand becomes onCommand,
                    // skipToQueueItem becomes onSkipToTrack, and any other name becomes "on" plus
                    // the name capitalized, so play becomes onPlay.
                    String name = method.getName().equals("sendCommand") ? "onCommand" :
                            method.getName().equals("skipToQueueItem") ? "onSkipToTrack" :
                            "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
                    for (Method target : callback.getClass().getMethods()) {
                        // A match needs two more parameters than the call has. The callback gets
                        // the call's first argument, then 1, then this process's uid, then the
                        // remaining arguments; a call with arguments a, b, c becomes a, 1, uid, b,
                        // c.
                        if (target.getName().equals(name) && args != null && target.getParameterCount() == args.length + 2) {
                            Object[] full = new Object[args.length + 2];
                            full[0] = args[0];
                            full[1] = 1;
                            full[2] = android.os.Process.myUid();
                            System.arraycopy(args, 1, full, 3, args.length - 1);
                            return target.invoke(callback, full);
                        }
                    }
                    // A call with no arguments, or with no callback method of that name and arity,
                    // goes to the original binder unchanged.
                    return method.invoke(binder, args);
                }));
    }

    MainActivity startMain() {
        // as a phone is: rows are not selected
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup runs create, start and resume in one step.
        _main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = _main.get();
        View progress = activity.findViewById(R.id.mainProgress);
        // Returns once loading ends. If it never ends, the test carries on after the wait runs
        // out.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds (or about 20 s pass). */
    static boolean waitFor(BooleanSupplier condition) {
        // Each of up to 200 rounds advances the looper clock 50 ms, then sleeps 50 ms of real time
        // so server and player threads can work. The condition is checked once more after the last
        // round.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The next intent with data that started the service, or null. */
    static Intent nextServiceStart(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the shadow's queue of started services. Intents for other services, or without
        // data, are discarded, so a later call will not see them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName()) && intent.getData() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the next start of MediaService to the bound service, as the system would. */
    Intent deliverMediaServiceStart() {
        Intent start = nextServiceStart(MediaService.class);
        // Delivers the intent to the same service instance the app is bound to, so the start and
        // the binding share state.
        media.withIntent(start).startCommand(0, 1);
        return start;
    }

    /** A live MP3 stream of silent frames whose ICY title is "Live Artist - Live Title". */
    private static void streamIcy(OutputStream out) throws Exception {
        // Only the first four bytes of the 417-byte frame are set and the rest stay zero; the
        // frame is repeated over the whole stream.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        byte[] audio = new byte[4000];
        byte[] text = "StreamTitle='Live Artist - Live Title';".getBytes(StandardCharsets.UTF_8);
        // The metadata block is one length byte counting 16-byte units, then the text zero-padded
        // to that size. The 39-byte text needs (39+15)/16 = 3 units, so the block is 49 bytes and
        // its first byte is 3.
        byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
        meta[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, meta, 1, text.length);
        for (long sent = 0, block = 0; ; block++) {
            // sent carries the position in the repeating frame across chunks, so frames run on
            // unbroken over the 4000-byte boundaries.
            for (int i = 0; i < audio.length; i++, sent++) {
                audio[i] = frame[(int) (sent % frame.length)];
            }
            out.write(audio);
            out.write(meta);
            out.flush();
            // Blocks 0 to 40 go out back to back, and each later block is followed by a 20 ms
            // pause. The loop ends only when a write throws.
            if (block > 40) {
                Thread.sleep(20);
            }
        }
    }

    @Override
    public void close() {
        // _main is null when startMain was never called.
        if (_main != null) {
            _main.pause().stop().destroy();
        }
        media.destroy();
        // Frees the fixed port for the next host.
        _server.stop(0);
    }
}
