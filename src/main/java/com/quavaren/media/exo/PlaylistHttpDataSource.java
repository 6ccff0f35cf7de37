/*
 * A DataSource that turns a playlist file into its first stream. open downloads the playlist text
 * with OkHttp and picks a URL: first a PLS File entry, then an ASX ref tag, then the first plain
 * line that is not a comment. It resolves that URL against the playlist's URI and opens it through
 * a source from the inner factory, passing on each transfer listener added so far. Reads, URI,
 * headers and close are then forwarded to that inner source, which exists only between open and
 * close.
 */
package com.quavaren.media.exo;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays a playlist file (.pls, .m3u, .asx): fetches it, takes its first stream URL and opens that
 * through the inner data source. HLS (.m3u8) is not a playlist here; ExoPlayer plays it itself.
 */
public class PlaylistHttpDataSource implements DataSource {
    private static final Pattern PLS_ENTRY = Pattern.compile("^\\s*File\\d+\\s*=\\s*(\\S+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Captures the href of the first <ref href="..."> tag, in any letter case.
     */
    private static final Pattern ASX_ENTRY = Pattern.compile("<ref\\s+href\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final DataSource.Factory _innerFactory;
    /**
     * Listeners are collected here because the inner source exists only once a stream is found;
     * open adds each one to it.
     */
    private final List<TransferListener> _transferListeners = new ArrayList<>();
    @Nullable private DataSource _inner;

    /**
     * Judges by file extension alone, ignoring case: "Station.PLS" counts as a playlist, while
     * "live.m3u8" does not, because it does not end in ".m3u".
     */
    public static boolean inferIsPlaylist(@Nullable String lastPathSegment) {
        if (lastPathSegment == null) {
            return false;
        }
        final String name = lastPathSegment.toLowerCase(Locale.US);
        return name.endsWith(".pls") || name.endsWith(".m3u") || name.endsWith(".asx");
    }

    PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, DataSource.Factory innerFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _innerFactory = innerFactory;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        _transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        final String playlist;
        // The playlist is fetched with OkHttp directly, under the same user agent, not through an
        // ExoPlayer data source.
        final Request request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", _userAgent).build();
        // try-with-resources closes the response on every path, including the failure paths.
        try (Response response = _okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Any status outside 200..299 is raised as ExoPlayer's response-code exception,
                // with the status and headers.
                throw new HttpDataSource.InvalidResponseCodeException(response.code(), response.message(),
                        response.headers().toMultimap(), dataSpec);
            }
            playlist = response.body().string();
        } catch (final HttpDataSource.HttpDataSourceException e) {
            throw e;
        } catch (final IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to load playlist", e, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        // When none of the three forms matches, open fails as a TYPE_OPEN error.
        final String streamUrl = findFirstStream(playlist);
        if (streamUrl == null) {
            throw new HttpDataSource.HttpDataSourceException("No stream in playlist", dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        _inner = _innerFactory.createDataSource();
        for (TransferListener listener : _transferListeners) {
            _inner.addTransferListener(listener);
        }
        // Only the URI of the original DataSpec is replaced, so its position and other fields
        // carry over, and the length returned is the stream's, not the playlist's.
        return _inner.open(dataSpec.withUri(resolve(dataSpec.uri, streamUrl)));
    }

    @Nullable
    private static String findFirstStream(String playlist) {
        // PLS is tried first, then ASX. For a .pls file that starts with "[playlist]" and has
        // "File1=...", the File1 value is returned, never the section line.
        Matcher m = PLS_ENTRY.matcher(playlist);
        if (m.find()) {
            return m.group(1);
        }
        m = ASX_ENTRY.matcher(playlist);
        if (m.find()) {
            return m.group(1);
        }
        // The fallback for M3U is the first line that is not blank, not a "#" directive and not a
        // "[" section header.
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                return line;
            }
        }
        return null;
    }

    private static Uri resolve(Uri base, String url) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(url).toString());
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return _inner.read(buffer, offset, readLength);
    }

    @Nullable
    @Override
    public Uri getUri() {
        // Null before open and after close.
        return _inner != null ? _inner.getUri() : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _inner != null ? _inner.getResponseHeaders() : Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        if (_inner != null) {
            // Dropping the inner source means a later open builds a new one.
            _inner.close();
            _inner = null;
        }
    }
}
