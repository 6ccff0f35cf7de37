/*
 * Sets up a fake MP3 decoder and a service already bound to a MediaServiceController, then checks
 * what the service publishes in its playback state. The play helpers send the start through the
 * client and deliver it to the service by hand. waitFor pumps the main looper until a condition
 * holds. A loopback server answers a PLS playlist, an ICY stream and a 404. The tests cover ICY
 * titles, stop, errors, PLS resolution, audio focus and SongManager reading back what it stored.
 */
package com.quavaren.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * MediaService as the app drives it: a MediaServiceController starts it on a stream and binds it,
 * Robolectric standing in for the system that delivers the start and the binding. The streams come
 * from an ICY server on 127.0.0.1 that sends MPEG audio frames.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    /**
     * Other tests use STREAM_ID + 1 and + 2, so each test plays under its own id.
     */
    private static final int STREAM_ID = 7;
    /**
     * This is the number of audio bytes between ICY metadata blocks. answer sends it as
     * icy-metaint, and streamIcy writes exactly this many bytes before each block.
     */
    private static final int META_INT = 4000;

    /**
     * The server's threads write this set, hence a concurrent one. plsPlaylistResolvesToItsStream
     * reads it.
     */
    private final Set<String> _requests = ConcurrentHashMap.newKeySet();
    private ServerSocket _server;
    private Application _app;
    private ServiceController<MediaService> _service;
    private MediaServiceController _client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the socket listens on loopback only.
        _server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // Accepts connections on its own thread until tearDown closes the socket, which makes
        // accept throw.
        new Thread(this::serve).start();
        _app = RuntimeEnvironment.getApplication();
        // Robolectric has no audio decoders: one that outputs nothing stands in for the device's MP3 decoder.
        final MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> { }));
        // Only create() runs here; play and stopStopsTheStream deliver starts with startCommand.
        _service = Robolectric.buildService(MediaService.class).create();
        // Robolectric does not bind services by itself. This makes bindService give the client the
        // service's own binder.
        shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, MediaService.class),
                _service.get().onBind(new Intent()));
        _client = new MediaServiceController(_app);
        _client.connect();
        // The connection completes through the main looper, which waitFor runs.
        waitFor(_client::isConnected);
        // Clears the recorded starts, so that getNextStartedService in play returns the start that
        // play sent.
        shadowOf(_app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        _service.destroy();
        _server.close();
    }

    @Test
    public void icyStreamPlaysAndItsTitlesBecomeSongsNewestFirst() {
        play("/live.mp3", STREAM_ID);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The first two ICY blocks carry the first title, so a second song appears once the third
        // block's title has been read.
        waitFor(() -> SongManager.getInstance(_app).getPlaylistItems(STREAM_ID).size() >= 2);
        final List<PlaylistItem> items = SongManager.getInstance(_app).getPlaylistItems(STREAM_ID);
        // Index 0 is the newest song; the " - " delimiter set in play splits artist from title.
        assertEquals("Second Title", ((Song) items.get(0)).getTitle());
        assertEquals("Second Artist", ((Song) items.get(0)).getArtistName());
        assertEquals("First Title", ((Song) items.get(1)).getTitle());
    }

    @Test
    public void stopStopsTheStream() {
        play("/live.mp3", STREAM_ID);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        MediaService.stop(_app);
        // MediaService.stop sends a start intent too, and start id 2 follows the 1 that play used.
        _service.withIntent(shadowOf(_app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void failingStreamPublishesTheErrorWithItsUrl() {
        // The server answers 404 for /missing.mp3, so the service stops and attaches an error.
        play("/missing.mp3", STREAM_ID + 2);
        waitFor(() -> error() != null);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // The message is also the assertion text. It must end with the port and path of the failed
        // URL.
        assertTrue(error().getMessage(), error().getMessage().endsWith(":" + _server.getLocalPort() + "/missing.mp3"));
    }

    @Test
    public void plsPlaylistResolvesToItsStream() {
        // The PLS body names /live.mp3, so reaching PLAYING means the service followed the
        // playlist.
        play("/station.pls", STREAM_ID + 1);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(_requests.contains("/live.mp3"));
    }

    private void play(String path, int streamId) {
        play(Uri.parse("http://127.0.0.1:" + _server.getLocalPort() + path), streamId);
    }

    private void play(Uri uri, int streamId) {
        final AudioStreamInfo info = new AudioStreamInfo(uri, null);
        info.id = streamId;
        info.name = "Test FM";
        // Splits the ICY StreamTitle into artist and title, matching the "Artist - Title" form
        // that streamIcy sends.
        info.metadataDelimiter = " - ";
        _client.play(info);
        // The system delivers the start to the service.
        final Intent start = shadowOf(_app).getNextStartedService();
        // Plays the system's part: Robolectric only records the start, and this hands it to the
        // service with start id 1.
        _service.withIntent(start).startCommand(0, 1);
    }

    @Test
    public void tritonStreamReleasesItsLocksWhenFocusIsDeniedAndPlaysAgainAfterATransientLoss() {
        final AudioManager audio = (AudioManager) _app.getSystemService(Context.AUDIO_SERVICE);
        // The first focus request is refused, so the service must not keep its wake lock held.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(Uri.parse("triton://TESTFM?name=Test"), STREAM_ID);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(Uri.parse("triton://TESTFM?name=Test"), STREAM_ID);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Called directly, as the system would call the focus listener. A transient loss must
        // leave PLAYING and a later gain must return to it.
        _service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> state() != PlaybackStateCompat.STATE_PLAYING);
        _service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aFavoriteWithoutArtistAndAnAdWithoutCartAreReadBackOnTheNextStart() {
        // Clearing the singleton makes getInstance build a new SongManager, which is how the next
        // app start is simulated.
        ReflectionHelpers.setStaticField(SongManager.class, "_instance", null);
        SongManager songs = SongManager.getInstance(_app);
        songs.addFavorite(Song.createFromMediaMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Station Jingle").build()));
        songs.add(DfpAd.parseFeed("googletag.defineSlot('/1234/radio', [300, 250])", "Test FM", STREAM_ID));
        // the next start of the app reads them from its preferences
        ReflectionHelpers.setStaticField(SongManager.class, "_instance", null);
        songs = SongManager.getInstance(_app);
        // A Song with a null artist must still match the stored favorite.
        assertTrue(songs.isFavorite(new Song(null, "Station Jingle", STREAM_ID, "Test FM")));
        assertEquals("/1234/radio", ((DfpAd) songs.getPlaylistItems(STREAM_ID).get(0)).getAdUnit());
    }

    private int state() {
        final PlaybackStateCompat state = _client.getMediaController().getPlaybackState();
        return state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
    }

    private MediaServiceError error() {
        final PlaybackStateCompat state = _client.getMediaController().getPlaybackState();
        if (state == null || state.getExtras() == null) {
            return null;
        }
        // The extras bundle arrives parcelled, and getParcelable needs a class loader that knows
        // MediaServiceError.
        state.getExtras().setClassLoader(MediaServiceError.class.getClassLoader());
        return state.getExtras().getParcelable("error");
    }

    /** Runs the main looper, and lets ExoPlayer's threads and the server work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // The limit is 20 s of real time. Each round idles the looper 50 ms of fake time and then
        // sleeps 5 ms so that ExoPlayer and the server threads run.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void serve() {
        while (!_server.isClosed()) {
            try {
                final Socket socket = _server.accept();
                new Thread(() -> answer(socket)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line reads "GET /path HTTP/1.x", so the second word is the path.
            final String path = in.readLine().split(" ")[1];
            boolean icy = false;
            // Reads headers up to the blank line; icy turns true only when the player asks for
            // metadata.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            _requests.add(path);
            if (path.equals("/station.pls")) {
                final byte[] body = ("[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:" + _server.getLocalPort() +
                        "/live.mp3\n").getBytes(StandardCharsets.ISO_8859_1);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-scpls\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else if (path.equals("/live.mp3") && icy) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + META_INT + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                streamIcy(out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception ignore) {
            // the player went away
        }
    }

    /** A live MP3 stream of silent frames: the first title for two blocks, then the second. */
    private static void streamIcy(OutputStream out) throws Exception {
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames with zero data
        final byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        final byte[] audio = new byte[META_INT];
        long sent = 0;
        // The loop never ends by itself; it stops when a write fails after the player closes the
        // connection, and answer swallows that failure.
        for (int block = 0; ; block++) {
            for (int i = 0; i < META_INT; i++, sent++) {
                // sent counts across blocks, so the frames run on across metadata blocks. With
                // 417-byte frames, one 4000-byte block holds 9 whole frames (3753 bytes) plus 247
                // bytes of the next.
                audio[i] = frame[(int) (sent % frame.length)];
            }
            out.write(audio);
            out.write(metadata(block < 2 ? "First Artist - First Title" : "Second Artist - Second Title"));
            out.flush();
            // The first 42 blocks go out at once; after that each block waits 20 ms.
            if (block > 40) {
                Thread.sleep(20);
            }
        }
    }

    private static byte[] metadata(String title) {
        final byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        // ICY metadata is one length byte counting 16-byte units, then zero-padded text.
        // "StreamTitle='First Artist - First Title';" is 41 bytes, so (41 + 15) / 16 = 3 and the
        // block is 1 + 48 = 49 bytes, with a first byte of 3.
        final byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
