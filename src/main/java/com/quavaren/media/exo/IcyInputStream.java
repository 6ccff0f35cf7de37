/*
 * Separates audio from the metadata blocks placed between audio bytes in an ICY stream. A
 * countdown of audio bytes left before the next block caps every read. When it reaches zero, the
 * next read first consumes the length byte and the block, parses its key='value'; pairs and
 * restarts the countdown. A title goes to the listener only when it differs from the last one
 * sent.
 */
package com.quavaren.media.exo;

import android.os.Handler;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an ICY (Shoutcast/Icecast) stream: after every {@code interval} audio bytes comes one length
 * byte and that many times 16 bytes of metadata such as "StreamTitle='Artist - Title';". Only the
 * audio bytes are passed on; each new StreamTitle goes to the listener on the handler, with all the
 * metadata's key/value pairs.
 */
public class IcyInputStream extends FilterInputStream {
    /**
     * The match is non-greedy, so in "StreamTitle='A - B';StreamUrl='';" the first pair ends at
     * the first "';" and gives "A - B". DOTALL lets a value span lines.
     */
    private static final Pattern PAIR_PATTERN = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    public interface IcyMetadataListener {
        void onMetadataReceived(String metadata, Map<String, String> extras);
    }

    private final int _interval;
    private final Handler _handler;
    private final IcyMetadataListener _listener;
    /**
     * Audio bytes left before the next metadata block; it starts at the interval.
     */
    private int _remaining;
    /**
     * The title last posted, used to drop repeats.
     */
    private String _lastMetadata;

    public IcyInputStream(InputStream in, int interval, Handler handler, IcyMetadataListener listener) {
        super(in);
        _interval = interval;
        _remaining = interval;
        _handler = handler;
        _listener = listener;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The countdown lands exactly on a block boundary, because the read below never asks for
        // more than what remains.
        if (_remaining == 0) {
            if (!readMetadata()) {
                return -1;
            }
            _remaining = _interval;
        }
        // Capping the request at _remaining keeps metadata out of the caller's buffer. With 100
        // bytes left and length 4096, at most 100 bytes are read.
        final int read = in.read(buffer, offset, Math.min(length, _remaining));
        // A result of -1 or 0 leaves the countdown as it is and is passed on.
        if (read > 0) {
            _remaining -= read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips by reading and throwing away at most 4096 bytes per call, so metadata is still
        // consumed and the countdown stays right.
        final byte[] b = new byte[(int) Math.min(n, 4096)];
        final int read = read(b, 0, b.length);
        return read < 0 ? 0 : read;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private boolean readMetadata() throws IOException {
        final int size = in.read();
        if (size < 0) {
            return false;
        }
        // A length byte of 2 means 32 bytes follow. A 0 means an empty block, which still restarts
        // the countdown.
        final byte[] bytes = new byte[size * 16];
        int done = 0;
        while (done < bytes.length) {
            final int read = in.read(bytes, done, bytes.length - done);
            if (read < 0) {
                throw new EOFException("ICY metadata cut short");
            }
            done += read;
        }
        if (bytes.length > 0) {
            // trim also drops trailing NUL bytes, since they sort below a space.
            onMetadata(new String(bytes, StandardCharsets.UTF_8).trim());
        }
        return true;
    }

    private void onMetadata(String metadata) {
        final Map<String, String> extras = new HashMap<>();
        final Matcher m = PAIR_PATTERN.matcher(metadata);
        while (m.find()) {
            extras.put(m.group(1), m.group(2));
        }
        final String title = extras.get("StreamTitle");
        if (title != null && !title.equals(_lastMetadata)) {
            _lastMetadata = title;
            // The callback runs on the handler's thread, not on the reading thread; each block
            // gets its own extras map.
            _handler.post(() -> _listener.onMetadataReceived(title, extras));
        }
    }
}
