/*
 * Builds OkHttp-based ExoPlayer data sources that ask for ICY metadata on every connection. On
 * open, each source looks for an icy-metaint response header. If it holds an integer, reads go
 * through an IcyInputStream wrapped around the source's own superclass reads, so metadata blocks
 * are cut out and titles reach the listener on the given handler. Without the header, or with a
 * value that is not a number, the source acts as a plain OkHttpDataSource. Once the stream is in
 * place, the headers the source reports no longer include icy-metaint.
 */
package com.quavaren.media.exo;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

/**
 * Makes HTTP data sources that ask for ICY metadata ("Icy-MetaData: 1") and, when the server sends
 * it, strip it from the audio through an {@link IcyInputStream} that posts the stream titles.
 */
public class IcyHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    /**
     * Optional; when present, it is added to every source created.
     */
    @Nullable private final TransferListener _listener;
    /**
     * The handler on which each IcyInputStream posts its title callbacks.
     */
    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    public IcyHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, @Nullable TransferListener listener,
                                    Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _listener = listener;
        _handler = handler;
        _metadataListener = metadataListener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // Each call makes a new source, so the per-connection ICY state below is never shared
        // between sources.
        final IcyHttpDataSource dataSource = new IcyHttpDataSource(defaultRequestProperties);
        if (_listener != null) {
            dataSource.addTransferListener(_listener);
        }
        return dataSource;
    }

    private class IcyHttpDataSource extends OkHttpDataSource {
        /**
         * Set only while the current connection carries ICY metadata; it decides both the read
         * path and whether icy-metaint is hidden.
         */
        @Nullable private IcyInputStream _icyStream;
        /**
         * Kept so that a read failure can be reported against the request being read.
         */
        @Nullable private DataSpec _dataSpec;

        IcyHttpDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
            super(_okHttpClient, _userAgent, defaultRequestProperties);
            setRequestProperty("Icy-MetaData", "1");
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            _dataSpec = dataSpec;
            // Cleared before opening, so a previous connection's stream is not reused when this
            // response has no metaint.
            _icyStream = null;
            final long length = super.open(dataSpec);
            // Reads the raw headers from the superclass; findHeader matches the name ignoring
            // case.
            final List<String> metaInt = findHeader(super.getResponseHeaders());
            if (metaInt == null || metaInt.isEmpty()) {
                return length;
            }
            final int interval;
            try {
                // A header value of " 16000 " trims to 16000 audio bytes between metadata blocks;
                // a value that is not a number leaves the source unwrapped.
                interval = Integer.parseInt(metaInt.get(0).trim());
            } catch (final NumberFormatException e) {
                return length;
            }
            // The anonymous stream turns the superclass's C.RESULT_END_OF_INPUT into InputStream's
            // -1. It calls super explicitly, so it does not loop back into this class's read and
            // its ICY filtering.
            _icyStream = new IcyInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    final byte[] b = new byte[1];
                    // Masking to 0..255 keeps a data byte of 0xFF from being returned as -1.
                    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int readLength) throws IOException {
                    final int read = IcyHttpDataSource.super.read(buffer, offset, readLength);
                    return read == C.RESULT_END_OF_INPUT ? -1 : read;
                }
            }, interval, _handler, _metadataListener);
            // The length no longer counts the audio bytes alone.
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            // This connection has no metaint, so audio is read directly.
            if (_icyStream == null) {
                return super.read(buffer, offset, readLength);
            }
            try {
                final int read = _icyStream.read(buffer, offset, readLength);
                // Turns IcyInputStream's -1 back into ExoPlayer's end-of-input constant.
                return read == -1 ? C.RESULT_END_OF_INPUT : read;
            } catch (final HttpDataSourceException e) {
                // HttpDataSourceException is itself an IOException, so it is rethrown here as it
                // is, before the branch below wraps other IOExceptions.
                throw e;
            } catch (final IOException e) {
                throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
            }
        }

        /**
         * Leaves out icy-metaint once the metadata is stripped here, so ExoPlayer does not strip
         * it a second time.
         */
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // The copy is case-insensitive, so removing "icy-metaint" also drops "Icy-MetaInt" or
            // any other casing, and the superclass map is left as it was.
            final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(super.getResponseHeaders());
            if (_icyStream != null) {
                headers.remove("icy-metaint");
            }
            return headers;
        }
    }

    /**
     * Returns the values of the first header whose name equals icy-metaint ignoring case, or null
     * when there is none.
     */
    @Nullable
    private static List<String> findHeader(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("icy-metaint".equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
