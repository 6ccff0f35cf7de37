/*
 * Stand-in for ExoPlayer's okhttp extension (extension-okhttp), which no registry here serves:
 * a factory of OkHttpDataSource, a small working HTTP data source over OkHttp 3.
 */
package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final Call.Factory _callFactory;
    @Nullable private final String _userAgent;
    @Nullable private final TransferListener _listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent) {
        this(callFactory, userAgent, null);
    }

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent,
                                   @Nullable TransferListener listener) {
        _callFactory = callFactory;
        _userAgent = userAgent;
        _listener = listener;
    }

    @Override
    protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        final OkHttpDataSource dataSource = new OkHttpDataSource(_callFactory, _userAgent, defaultRequestProperties);
        if (_listener != null) {
            dataSource.addTransferListener(_listener);
        }
        return dataSource;
    }
}
