/*
 * Stand-in for ExoPlayer's okhttp extension (extension-okhttp), which no registry here serves:
 * a small working HTTP data source over OkHttp 3 (GET, request headers, ranges from the data spec).
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final Call.Factory _callFactory;
    @Nullable private final String _userAgent;
    private final HttpDataSource.RequestProperties _defaultRequestProperties;
    private final HttpDataSource.RequestProperties _requestProperties = new HttpDataSource.RequestProperties();

    @Nullable private DataSpec _dataSpec;
    @Nullable private Response _response;
    @Nullable private InputStream _responseStream;
    private long _bytesRemaining;

    public OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent,
                            @Nullable HttpDataSource.RequestProperties defaultRequestProperties) {
        super(true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties != null ? defaultRequestProperties : new HttpDataSource.RequestProperties();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        transferInitializing(dataSpec);
        final Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> e : _defaultRequestProperties.getSnapshot().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : _requestProperties.getSnapshot().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            builder.header("Range", "bytes=" + dataSpec.position + "-" +
                    (dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
        }
        if (_userAgent != null) {
            builder.header("User-Agent", _userAgent);
        }
        try {
            _response = _callFactory.newCall(builder.build()).execute();
            _responseStream = _response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        final int code = _response.code();
        if (!_response.isSuccessful()) {
            final Map<String, List<String>> headers = _response.headers().toMultimap();
            final String message = _response.message();
            closeQuietly();
            throw new InvalidResponseCodeException(code, message, headers, dataSpec);
        }
        // InputStream.skip may skip fewer bytes than asked, and this stub then fails the open;
        // ExoPlayer's data source instead reads and discards bytes until the position is reached.
        try {
            // A server that ignores the range answers 200 from the start: skip to the position.
            if (code == 200 && dataSpec.position != 0 && _responseStream.skip(dataSpec.position) != dataSpec.position) {
                throw new IOException("Unable to skip to " + dataSpec.position);
            }
        } catch (IOException e) {
            closeQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        final long contentLength = _response.body().contentLength();
        _bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength != -1 ? contentLength - (code == 200 ? dataSpec.position : 0) : C.LENGTH_UNSET;
        transferStarted(dataSpec);
        return _bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (_bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        final int toRead = _bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, _bytesRemaining);
        final int read;
        try {
            read = _responseStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (_bytesRemaining != C.LENGTH_UNSET) {
            _bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }

    @Override
    public void close() {
        if (_response != null) {
            closeQuietly();
            transferEnded();
        }
    }

    private void closeQuietly() {
        _response.body().close();
        _response = null;
        _responseStream = null;
    }
}
